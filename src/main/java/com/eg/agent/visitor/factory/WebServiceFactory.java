/*
 * Picks the web service methods to advise by exact name and descriptor, and returns a
 * WebServiceAdviceAdapter for a match and null for every other method.
 */
package com.eg.agent.visitor.factory;

import com.eg.agent.adapter.WebServiceAdviceAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * Axis Call.invoke(), SOAPConnection.call, CXF ClientImpl.invoke and ServiceInvokerInterceptor.handleMessage.
 */
public class WebServiceFactory extends SelectiveFactory {

	public MethodVisitor advise(int access, MethodVisitor mv, String name, String desc, String owner) {
		// Both name and descriptor must match: invoke qualifies with no arguments or with the
		// four-argument CXF descriptor, so any other invoke overload gets no adapter.
		boolean webServiceMethod = (name.equals("invoke") && (desc.equals("()V")
				|| desc.equals("(Lorg/apache/cxf/service/model/BindingOperationInfo;[Ljava/lang/Object;Ljava/util/Map;Lorg/apache/cxf/message/Exchange;)[Ljava/lang/Object;")))
				|| (name.equals("call") && desc.equals("(Ljavax/xml/soap/SOAPMessage;Ljava/lang/Object;)Ljavax/xml/soap/SOAPMessage;"))
				|| (name.equals("handleMessage") && desc.equals("(Lorg/apache/cxf/message/Message;)V"));
		return webServiceMethod ? new WebServiceAdviceAdapter(access, mv, name, desc, owner, 0) : null;
	}
}
