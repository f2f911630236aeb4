package com.eg.agent.measure;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * One IC measure (user name or business context) as configured in the IC properties
 * and read by MeasureManager.
 *
 * Field type 1 fills the first slot of the request (Username), field type 2 the second
 * (BusinessContext). Fetch type 1 reads a method argument, 2 the return value of a static
 * method, 3 a session attribute, 4 a request parameter.
 */
public class Measure
{
	private String id;
	private String description;
	private int fieldType = -1;
	private int fetchType = -1;
	private String className;
	private String methodName;
	private String methodDescriptor;
	private int argumentIndex = -1;
	private boolean fetchOnce = true;
	private boolean passRequestObject = false;
	private boolean executeAtBegin = false;
	private String sessionName;
	private String urlPattern = "*";
	private ArrayList<String> urlPatterns = null;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the field type: 1 = first slot (user name), 2 = second slot (business context)
	 */
	public int getTargetType() {
		return fieldType;
	}

	public void setFieldType(Integer fieldType) {
		this.fieldType = fieldType;
	}

	public boolean usesFirstSlot() {
		return fieldType == 1;
	}

	public int getFetchType() {
		return fetchType;
	}

	public void setFetchType(Integer fetchType) {
		this.fetchType = fetchType;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public String getMethodDescriptor() {
		return methodDescriptor;
	}

	public void setMethodDescriptor(String methodDescriptor) {
		this.methodDescriptor = methodDescriptor;
	}

	public int getArgumentIndex() {
		return argumentIndex;
	}

	public void setArgumentIndex(Integer argumentIndex) {
		this.argumentIndex = argumentIndex;
	}

	/**
	 * @return true when the value is taken the first time only, false when it is taken every time
	 */
	public boolean isSingleValue() {
		return fetchOnce;
	}

	public void setFetchOnce(Boolean fetchOnce) {
		this.fetchOnce = fetchOnce;
	}

	/**
	 * @return true when the static method takes the request object as its argument
	 */
	public boolean takesContextArgument() {
		return passRequestObject;
	}

	public void setPassRequestObject(Boolean passRequestObject) {
		this.passRequestObject = passRequestObject;
	}

	/**
	 * @return true when the measure is read at the start of the request, false at its end
	 */
	public boolean isStatic() {
		return executeAtBegin;
	}

	public void setExecuteAtBegin(Boolean executeAtBegin) {
		this.executeAtBegin = executeAtBegin;
	}

	/**
	 * @return the session attribute (fetch type 3) or request parameter (fetch type 4) name
	 */
	public String getParameterName() {
		return sessionName;
	}

	public void setSessionName(String sessionName) {
		this.sessionName = sessionName;
	}

	public void setUrlPattern(String urlPattern) {
		this.urlPattern = urlPattern;
		this.urlPatterns = null;
	}

	/**
	 * @return the URL patterns of the measure: the configured value split at commas
	 */
	public ArrayList<String> getUrlPatterns() {
		if (urlPatterns == null) {
			ArrayList<String> list = new ArrayList<String>();
			if (urlPattern != null) {
				StringTokenizer st = new StringTokenizer(urlPattern, ",");
				while (st.hasMoreTokens()) {
					String pattern = st.nextToken().trim();
					if (pattern.length() > 0)
						list.add(pattern);
				}
			}
			urlPatterns = list;
		}
		return urlPatterns;
	}
}
