/*
 * Models one recorded method call in a per-request call tree, with the start component as the
 * request's root. Nodes hold only their children's numeric ids; the objects sit in an id-keyed
 * HashMap passed to the constructors and child methods, and tree walks look children up in the map
 * stored in the root's properties under CHILD_MAP. setStartTime and setEndTime set timing and
 * status, after which calculateMinfo flags the root as error, slow or stalled from configured
 * thresholds and may log the tree. printNodes renders the tree as dotted node ids with delimited
 * columns, and flushMetricData hands an instance to an OffloadWorker.
 */
package com.eg.btm;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class MethodInfo implements Serializable , MetricFlusher{

	private static final long serialVersionUID = 1L;
	private String type = "Unknown";
	/**
	 * Ids of direct children in the order added; the objects live in the id-keyed map.
	 */
	private List<Long> children = null;
	private MethodInfo parent = null;
	private long startTime=0;
	private long endTime=0;
	/**
	 * -1 means not yet computed; getExecutionTime caches a completed time here, setExecutionTime
	 * forces 0 and calculateMinfo turns 0 into 1.
	 */
	private long executionTime=-1;
	/**
	 * Null until setProperties; holds GUID, requestID and CHILD_MAP for the start component, and
	 * calculateMinfo adds SlowLimit and StalledLimit.
	 */
	private Map properties = null;
	/**
	 * Transient, so a deserialized copy reads 0 and counts as in progress; isStartComponent
	 * likewise reads false.
	 */
	private transient int status=0;
	transient private boolean isStartComponent = false;
	
	private transient boolean slowURL = false;
	private transient boolean errorURL = false;
	private transient boolean isStalled = false;
	private transient boolean isSQLPresent = false;
	
	/**
	 * Separators in the drill-down text: columns, rows, and the start of a node's id and extra
	 * attributes.
	 */
	private static final transient String DDCellColSep = "#=#";
	private static final transient String DDCellRowSep = "%*%";
	private static final transient String ExtCallSep = "[*#*]";
	
	private transient String urlPatternsMatched = null;
	private String className = null;
	private String methodName = null;
	private String desc = null;
	
	private long id = -999; 
	
	public MethodInfo()
	{
	  isStartComponent = false;
	  children = new ArrayList<Long>();
	  id = -1;  
	}

	//Used for the child methods.
	public MethodInfo(String className,	String methodName, String desc, MethodInfo parent, long id,	HashMap<Long, MethodInfo> childmap)
	{
		this.className = className;
		this.methodName = methodName;
		this.desc = desc;
		this.parent = parent;
		children = new ArrayList<Long>();
		isStartComponent = false;
		this.id = id;
		// Registers itself in childmap under id, but adding the id to the parent's children list
		// is left to addToChildInfo or addChildMinfo.
		childmap.put(this.id, this);
	}

	//Used for the Start Component.
	public MethodInfo(String className,	String methodName,	String desc, MethodInfo parent, String urlPatternMatched, long endTime, HashMap<Long, MethodInfo> childmap)
	{		
		this.className = className;
		this.methodName = methodName;
		this.desc = desc;
		this.parent = parent;
		this.urlPatternsMatched = urlPatternMatched;
		children = new ArrayList<Long>();
		isStartComponent = true;
		// Every start component takes id 0, so the put replaces any earlier entry under 0.
		this.id = 0;
		childmap.put(this.id, this);
	}
	
	/**
	 * Ignores its argument; children and properties stay null and id stays -999.
	 */
	public MethodInfo(String name)
	{

	}

	void updateSignature(String className, String methodName, String desc)
	{
		this.className = className;
		this.methodName = methodName;
		this.desc = desc;
	}

	public String getLearningKey()
	{
		return (this.className + "#" + this.methodName + "#" + this.desc);
	}

	/**
	 * Dot-joined with a trailing dot, e.g. com.x.A.run.()V.
	 */
	public StringBuffer getMethodDisplayName()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(this.className);
		sb.append(".");
		sb.append(this.methodName);
		sb.append(".");
		sb.append(this.desc);
		sb.append(".");
		return sb;
	}

	public String getUrlPatternsMatched()
	{
		return this.urlPatternsMatched;
	}

	/**
	 * Only the start component reads GUID from properties; other nodes return an empty string.
	 */
	public String getGuidString()
	{
		if(isStartComponent)
		{
			return (String)(((String)properties.get("GUID")));
		}
		else
		{
			return "";
		}
	}

	public void setErrorURL(boolean errorURL)
	{
		this.errorURL = errorURL;
	}

	public String getMethodName()
	{
		return this.methodName;
	}

	public String getClassName()
	{
		return this.className;
	}

	public String getRawURL()
	{
		if(isStartComponent)
		{
			return (String)(((String)properties.get("requestID")));
		}
		else
		{
			return "";
		}
	}

	public boolean isStartComponent()
	{
		return this.isStartComponent;
	}

	public List<Long> getChildMinfos()
	{
		return children;
	}

	public void addToChildInfo(HashMap<Long, MethodInfo> childMap, MethodInfo childInfo)
	{
		long childId = childInfo.getId();
		children.add(childId);
		childMap.put(childId, childInfo);
	}

	/**
	 * Removes only direct children from the map; their own descendants stay registered.
	 */
	public void clearAllChildInfos(HashMap<Long, MethodInfo> childMap)
	{
		int size = children.size();
		for(int i = 0; i < size; i++)
		{
			childMap.remove(children.get(i));
		}
		children.clear();
	}

	void addChildMinfo(MethodInfo m, HashMap<Long, MethodInfo> childMap)
	{
		long cid = m.getId();
		childMap.put(cid, m);
		// The map entry is made first and undone if the list refuses the id, keeping map and list
		// in step.
		if(!children.add(Long.valueOf(cid)))
		{
			Log.logger.warn("Could not add child Minfo to list. Child Minfo" + " {} ",
					m.toSimpleString());
			childMap.remove(cid);
		}
	}

	void removeChildMinfo(MethodInfo m, HashMap<Long, MethodInfo> childMap)
	{
		long cid = m.getId();
		childMap.remove(cid);
		// Long.valueOf selects remove(Object), matching the id rather than a list index; if this
		// node did not hold the id, the map entry is put back.
		if(!children.remove(Long.valueOf(cid)))
		{
			childMap.put(cid, m);
		}
	}

	public MethodInfo getParent()
	{
		return parent;
	}

	public void setParent(MethodInfo parent)
	{
		this.parent = parent;
	}

	public long getStartTime()
	{
		return startTime;
	}

	void setStartTime(long startTime)
	{
		this.startTime=startTime;
		// Resets status so the node reads as in progress until setEndTime.
		this.status = 0;
	}

	public long getEndTime()
	{
		return endTime;
	}

	void setEndTime(long endTime, boolean isException)
	{
		this.endTime = endTime;
		if(isException)
			this.status = 2;
		else
			this.status = 1;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public boolean isStalled()
	{
		return this.isStalled;
	}

	public static boolean isFrontEndComponent(String cName)
	{
		if(CommonUtils.servletTypes.containsKey(cName))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * While in progress returns fresh wall-clock elapsed milliseconds without caching; once
	 * completed caches endTime - startTime, e.g. start 1000 and end 1250 give 250 on every later
	 * call.
	 */
	public long getExecutionTime()
	{
		if (executionTime == -1)
		{
			if (this.isCompleted())
			{
				executionTime = endTime - startTime;
				return executionTime;
			}
			else
			{
				return (System.currentTimeMillis() - startTime);
			}
		}
		else
		{
			return executionTime;
		}
	}

	// Overriding the execution time.
	public void setExecutionTime()
	{
		executionTime = 0;
	}

	// 0-In Progress;1-Ok;2-Exception.
	public int getStatus()
	{
		return status;
	}

	public Map getProperties()
	{
		return properties;
	}

	public void setProperties(Map properties)
	{
		this.properties = properties;
	}

	public boolean isCompleted()
	{
		return (!(this.status == 0));
	}

	private String toSimpleString()
	{
		if(this.isStartComponent)
		{
			Log.logger.info(this.printTree());
			return (this.getMethodDisplayName() + " - " + this.getExecutionTime());
		}
		else
		{
			return (this.getMethodDisplayName() + " - " + this.getExecutionTime());
		}
	}

	public String printTree()
	{
		String mesg;
		if(status == 0)
			mesg = "Starting.";
		else if(status == 1)
			mesg = "Completed successfully.";
		else if(status == 2)
			mesg = "Completed with Execption!.";
		else
			mesg = "Completed with unknown status!!!!.";

		// Needs properties with requestID; yields e.g. r1 - 250. [ SLOW = false ] ... [ AT TREE
		// TOP = true ]. Completed successfully.GUID :g1.
		return (new StringBuffer((String)getProperties().get("requestID")).append(" - ").append(getExecutionTime()).
				append(". [ SLOW = ").append(isSlowURL()).
				append(" ] [ ERROR = ").append(isErrorURL()).append(" ] [ STALLED = ").append(isStalled()).
				append(" ] [ Patterns = ").append(getUrlPatternsMatched() != null ? getUrlPatternsMatched().toString(): "none").
				append(" ] [ AT TREE TOP = ").append(isStartComponent).append(" ]. ").append(mesg).toString()).
				concat("GUID :" + getGuidString());
	}

	private String getTree(boolean withDrillDown)
	{
		StringBuilder tree = new StringBuilder();
		printNodes(tree, this, this,"0", withDrillDown);
		return tree.toString();
	}

	/**
	 * Builds time#=#display name#=#type, then for a type with an attribute list in
	 * CommonUtils.typeAttributes appends [*#*], the node id and each attribute value, '-' when
	 * unset, e.g. 250#=#com.x.A.run.()V.#=#SQL[*#*]0.1#=#- for one unset attribute.
	 */
	private StringBuffer getNodeLabelAndURLParam(MethodInfo node, String nodeId)
	{
		String nodeType = node.getType();
		long eTime = node.getExecutionTime();
		StringBuffer paramSb = new StringBuffer();
		paramSb.append(eTime);
		paramSb.append(DDCellColSep).append(node.getMethodDisplayName());
		paramSb.append(DDCellColSep).append(nodeType);

		String dAttribs = (String)CommonUtils.typeAttributes.get(nodeType);
		if(dAttribs != null)
		{
			StringTokenizer strTokens = new StringTokenizer(dAttribs, ",");
			paramSb.append(ExtCallSep).append(nodeId);
			while(strTokens.hasMoreTokens())
			{
				String nextAtrib = strTokens.nextToken();
				String atribVal = (String)node.getProperties().get(nextAtrib);
				atribVal = (atribVal==null)? "-" : atribVal;
				paramSb.append(DDCellColSep).append(atribVal);
			}
		}
		else
		{
			if(nodeType.equals("EXCEPTION"))
			{
				String exceptionData = (String)node.getProperties().get("EXCEPTION");
				if(exceptionData !=null && exceptionData.length() >0)
				{
					paramSb.append(ExtCallSep).append(nodeId);
					// The stored text must contain ?^?; the part before it is the short column and
					// the full text follows.
					paramSb.append(DDCellColSep).append(exceptionData.substring(0,exceptionData.indexOf("?^?")));
					paramSb.append(DDCellColSep).append(exceptionData);
				}
			}
			else if(nodeType.startsWith("Custom_"))
			{
				// Custom_ types show the display name registered from configuration.
				String customType = CustomPointCutRegistry.getInstance().getCustomType(nodeType);
				if(customType != null && customType.length() >0)
				{
					paramSb.append(ExtCallSep).append(nodeId);
					paramSb.append(DDCellColSep).append(customType);
				}				
			}
		}
		return paramSb;
	}

	private void printNodes(StringBuilder opBuilder, MethodInfo parent, MethodInfo mInfo, String parentNodeId, boolean withDrillDown)
	{
		HashMap tempBuf = prepareOrderMap();
		if(tempBuf !=null && !tempBuf.isEmpty())
		{
			// Rows come out in string order of the dotted ids, so 0.10 precedes 0.2 and a node's
			// subtree follows it directly.
			Set sortset = new TreeSet(tempBuf.keySet());
			int totalSize = sortset.size();
			int count = 1;
			for(Iterator it = sortset.iterator(); it.hasNext();)
			{
				String nodeId = (String)it.next();
				MethodInfo nodeInfo = (MethodInfo)tempBuf.get(nodeId);
				String methodType = nodeInfo.getType();
				// With drill-down every node is written; otherwise only the external-call and
				// Custom_ types listed below.
				if(withDrillDown)
				{
					opBuilder.append(nodeId).append(DDCellColSep).append(getNodeLabelAndURLParam(nodeInfo, nodeId));
					if(count < totalSize)
						opBuilder.append(DDCellRowSep);
				}
				else
				{
					if (methodType.equals("SQL") || methodType.equals("HTTP") || methodType.equals("THREAD_INIT") || methodType.equals("THREAD_JOIN") || methodType.equals("WEBSERVICE") || methodType.equals("JMS") || methodType.equals("SAP JCO") || methodType.startsWith("Custom_"))
					{
						opBuilder.append(nodeId).append(DDCellColSep).append(getNodeLabelAndURLParam(nodeInfo, nodeId));
						if(count < totalSize)
							opBuilder.append(DDCellRowSep);
					}
				}
				count++;
			}
		}
	}

	/*
	 * Decides whether the start component is stalled, slow or fine.
	 */
	public void calculateMinfo(MonitorContext ctx, boolean logCallGraph, String calledFrom)
	{
		if(isStartComponent == false)
		{
			return;
		}
		if(ctx.hasError())
		{
			setErrorURL(true);
		}
		// Thresholds come from PropsManager for the context's threshold key and the caller name.
		StallInfo stallInfo = PropsManager.getThreshold(ctx.getThresholdKey(), calledFrom);
		double slowTime = stallInfo.getSlowTime();
		double stalledTime = stallInfo.getStallTime();
		Log.logger.debug("Slow & Stalled Threshold for the {} is {} & {} ", calledFrom, slowTime, stalledTime);
		boolean isSlowNodePresent = false;
		boolean isStalledNodePresent = false;
		// Default thresholds are recorded as the limits; otherwise the StallInfo flags decide, and
		// with both set the stalled branch runs last, leaving SlowLimit at slowTime and
		// StalledLimit at -1.
		if(stallInfo.isDefaultFlag())
		{
			properties.put("SlowLimit", slowTime);
			properties.put("StalledLimit", stalledTime);
		}
		else 
		{
			isSlowNodePresent = stallInfo.isSlowFlag();
			if(isSlowNodePresent)
			{
				properties.put("SlowLimit", -1.0);
				properties.put("StalledLimit", -1.0);
			}
			isStalledNodePresent = stallInfo.isStalledFlag();
			if(isStalledNodePresent)
			{
				properties.put("SlowLimit", slowTime);
				properties.put("StalledLimit", -1.0);
			}
		}

		// A zero execution time is reported as 1.
		if(getExecutionTime() == 0)
		{
			// Assigning the field also pins the time at 1 for later calls, even for a flow still
			// in progress.
			executionTime = 1;
		}
		// Completed flows without error or slow flag are rated by time: with slow 2000 and stall
		// 5000, 3000 is slow and 6000 stalled, or only slow if the stalled flag is set.
		if(logCallGraph) // means this is a complete thing.
		{
			ctx.markCompleted();
			if(isErrorURL() == false)
			{
				if(isSlowNodePresent == false)
				{
					if(getExecutionTime() > slowTime)
					{
						slowURL = true;
						if(getExecutionTime() > stalledTime && !isStalledNodePresent)
						{
							isStalled = true;
							slowURL = false;
						}
					}
				}
			}
		}
		else
		{ // This is for the flows which are stalled
			// An unfinished flow without error or slow flag is stalled, or only slow when the
			// stalled flag is set.
			if(isErrorURL() == false)
			{
				if(isSlowNodePresent == false)
				{
					if(isStalledNodePresent)
					{
						slowURL = true;
					}
					else
					{
						isStalled = true;
					}
				}
			}
		}
		if(PropsManager.isCallGraphInLog() && Log.logger.isInfoEnabled())
		{
			Log.logger.info(getTree(true));
			Log.logger.debug("Fast SQL: {} {} {} ",
					properties.get("Fast_Method_Map"), this.getRawURL(), this.getGuidString());
		}
	}

	public boolean isSlowURL()
	{
		return this.slowURL;
	}

	public boolean isErrorURL()
	{
		return this.errorURL;
	}

	public boolean isSQLPresent()
	{
		return this.isSQLPresent;
	}

	public void setSQLPresent(boolean isSQLPresent)
	{
		this.isSQLPresent = isSQLPresent;
	}

	public void clearURLTree()
	{
		try
		{
			// Once CHILD_MAP is gone, a root with children fails its first child lookup in
			// prepareOrderMap, which logs it and returns only the root; exceptions here are
			// ignored.
			HashMap skMap = (HashMap)properties.remove("CHILD_MAP");
		}
		catch(Exception e)
		{
			
		}
	}

	/**
	 * Depth-first walk: each child's id is its parent's id, a dot and its index in the parent's
	 * list, e.g. root 0, its second child 0.1, that child's first child 0.1.0. Ids missing from
	 * CHILD_MAP are skipped but keep their index; a node listed as its own child is skipped.
	 */
	private HashMap prepareOrderMap()
	{
		HashMap orderBuilder = new HashMap();
		try
		{
			Stack st = new Stack();
			MethodInfo startMi = this;
			String startNodeId = "0";

			st.push(startMi);
			HashMap parentMap = new HashMap();
			parentMap.put(startMi, startNodeId);
			orderBuilder.put(startNodeId, startMi);
			MethodInfo minfo = null;
			HashMap declarationMap = (HashMap)properties.get("CHILD_MAP");
			while(!st.isEmpty())
			{
				minfo = (MethodInfo)st.pop();
				String parentNodeId = (String)parentMap.get(minfo);
				List childIdList = minfo.getChildMinfos();
				if(childIdList !=null && childIdList.size() >0)
				{
					int childCount = childIdList.size();
					for(int i=0;i < childCount;i++)
					{
						MethodInfo child = (MethodInfo)declarationMap.get((Long)childIdList.get(i));
						if(child != null)
						{
							if(!child.equals(minfo))
							{
								st.push(child);
								parentMap.put(child, parentNodeId+"."+i);
								orderBuilder.put(parentNodeId+"."+i,  child);
							}
						}
					}
				}
			}
			minfo = null;
		}
		catch(Exception e)
		{
			Log.logger.error(" Error Occured in prepareOrderMap {}", e);
		}
		return orderBuilder;
	}
	
	public long getId()
	{
		return id;
	}

	@Override
	public void flushMetricData(OffloadWorker worker, Object metricData, ObjectInputStream fromServer, ObjectOutputStream toServer,  String queueName, FlaggedSocket fsocket) throws Exception {
		
		// metricData must be a MethodInfo for the cast; this instance itself is not sent.
		worker.sendMethodInfo((MethodInfo)metricData, fromServer, toServer, queueName, fsocket);		
	}

}
