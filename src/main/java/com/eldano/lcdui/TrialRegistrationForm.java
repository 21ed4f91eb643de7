/*
 * Builds a trial registration form with fields for first name, last name, company and email, each
 * limited to 200 characters. It also shows the PIN taken from the given RegisterScreen and adds
 * that screen's shared register and cancel commands. No command listener is set here, so a caller
 * must attach one and read the package-visible fields.
 */
package com.eldano.lcdui;

import unnamed.RegisterScreen;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

final class TrialRegistrationForm extends Form {
	/* package */TextField firstNameField;

	/* package */TextField lastNameField;

	/* package */TextField companyField;

	/* package */TextField emailField;

	public TrialRegistrationForm(RegisterScreen midlet, String appName) {
		super(appName + " Trial Registration");
		this.firstNameField = new TextField("First Name:", "", 200,
				TextField.ANY | TextField.INITIAL_CAPS_WORD);
		this.lastNameField = new TextField("Last Name:", "", 200,
				TextField.ANY | TextField.INITIAL_CAPS_WORD);
		this.companyField = new TextField("Company:", "", 200, TextField.ANY);
		this.emailField = new TextField("Email:", "", 200, TextField.EMAILADDR);
		this.append(firstNameField);
		this.append(lastNameField);
		this.append(companyField);
		this.append(emailField);
		// The PIN is read once, when the form is built.
		this.append(new StringItem("PIN:", midlet.getPin()));
		this.addCommand(RegisterScreen.registerCommand);
		this.addCommand(RegisterScreen.cancelCommand);
	}
}
