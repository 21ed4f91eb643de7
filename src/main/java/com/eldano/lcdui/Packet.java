package com.eldano.lcdui;

/** Holds a type, data, a name and a count. */
public final class Packet {
	public byte type;

	public byte[] data = null;

	public String name = null;

	public int count;

	public Packet(byte t, byte[] d, String n) {
		this.type = t;
		this.data = d;
		this.name = n;
	}

	public Packet(Packet p) {
		this.type = p.type;
		this.data = p.data;
		this.name = p.name;
		this.count = p.count;
	}
}
