/*
 * Advises only Transport sends that take a Message alone or a Message with an Address array.
 * sendMessage must have the address form, and every other method gets null.
 */
package com.eg.agent.visitor.factory;

import com.eg.agent.adapter.MailMethodAdviceAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * javax.mail.Transport: send(Message), send(Message, Address[]) and sendMessage(Message, Address[]).
 */
public class EmailFactory extends SelectiveFactory {

	private static final String MESSAGE_DESC = "(Ljavax/mail/Message;)V";
	private static final String MESSAGE_ADDRESSES_DESC = "(Ljavax/mail/Message;[Ljavax/mail/Address;)V";

	public MethodVisitor advise(int access, MethodVisitor mv, String name, String desc, String owner) {
		// For example, send(Message, Address[]) passes, while sendMessage(Message) does not.
		boolean send = (name.equals("send") && (desc.equals(MESSAGE_DESC) || desc.equals(MESSAGE_ADDRESSES_DESC)))
				|| (name.equals("sendMessage") && desc.equals(MESSAGE_ADDRESSES_DESC));
		return send ? new MailMethodAdviceAdapter(access, mv, name, desc, owner, 0) : null;
	}
}
