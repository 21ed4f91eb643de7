package unnamed;

public final class CodedValue {
   public byte type;
   public byte[] data;
   public String name;
   public int index;

   public CodedValue(byte type, byte[] data, String name) {
      this.type = type;
      this.data = data;
      this.name = name;
   }

   /**
    * The copy shares the same data array, so changes to its bytes show in both objects.
    */
   public CodedValue(CodedValue other) {
      this.type = other.type;
      this.data = other.data;
      this.name = other.name;
      this.index = other.index;
   }
}
