package com.dallator.edf.format;

import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.core.model.dom.ClassList;
import com.dallator.xml.core.model.dom.ElementDOMClass;

import org.w3c.dom.Node;

/**
 * Descriptor for a class list. A class format descriptor specifies a list of
 * class names a class formatter can handle. Class names are case insensive, may
 * not be null or empty, and must be unique.
 */
public class ClassFormatDescriptor extends FormatDescriptor
{
	/**
	 * May be null, meaning the descriptor applies to elements of any name.
	 */
	final String				nodeName				;
	/**
	 * Both case flags are fixed to true, so every comparison in this descriptor ignores case.
	 */
	final boolean				ignoreCase			= true	;

	/**
	 * Null means "accept any class"; when not null it has at least one entry and no null or empty
	 * entries.
	 */
	final String[]			classNames			;
	final boolean				caseInsensitive	= true	;

	/**
	 * Bit mask passed to callers: 8 when only the class is checked, 9 (8 plus 1) when the node
	 * name is checked too.
	 */
	final int						nodePropertyTypes;
	
	/**
	 * Zero means "not computed yet"; hashCode never stores 0, so the cache is always filled on
	 * first use.
	 */
	private int	cachedHashCode	;

	/**
	 * Constructs a class format descriptor gven a list of class names.
	 *
	 * @param classNameList The list of class names to be used. Class names may
	 *        not be empty or null. It must contain at least one element.
	 */
	public ClassFormatDescriptor(String[] classNameList)
	{
		this(null,classNameList);
	}
	
	/**
	 * Constructs a class format descriptor gven a list of class names.
	 *
	 * @param classNameList The list of class names to be used. Class names may
	 *        not be empty or null. It must contain at least one element.
	 */
	public ClassFormatDescriptor(String classNameList)
	{
		// Splits the string on spaces; a string that tokenizes to null throws instead of yielding
		// an empty list.
		this(null,tokenizeClassNames(classNameList));
	}
	
	/**
	 * Constructs a class format descriptor having a specific node name and given
	 * a list of class names.
	 * 
	 * @param nodeName
	 *          The specific node name the class format is supposed to be applied
	 *          to. May be <code>null</code> to allow all node names.
	 * @param classNameList
	 *          The list of class names to be used. Class names may not be empty
	 *          or null. It must contain at least one element.
	 */
	public ClassFormatDescriptor(String nodeName, String classNameList)
	{
		this(nodeName,tokenizeClassNames(classNameList));
	}
	
	/**
	 * Constructs a class format descriptor having a specific node name and given
	 * a list of class names.
	 * 
	 * @param nodeName
	 *          The specific node name the class format is supposed to be applied
	 *          to. May be <code>null</code> to allow all node names.
	 * @param classNameList
	 *          The list of class names to be used. Class names may not be empty
	 *          or null. It must contain at least one element.
	 */
	public ClassFormatDescriptor(String nodeName, String[] classNameList)
	{
		this.nodeName = nodeName;
		if(classNameList != null)
		{
			validateClassNames(classNameList);
			// Cloned so later changes to the caller's array cannot alter this descriptor, which
			// equals and the cached hash code depend on.
			this.classNames = classNameList.clone();
		} else
			this.classNames = null;
		if(nodeName != null)
			nodePropertyTypes = 9;
		else
			nodePropertyTypes = NodeProperty.TYPE_CLASS;
	}
						
	// Editor Support
	
	/**
	 * Returns the node name of class format this descriptor is specified for.
	 * 
	 *@return Node name for which this class format is valid. May be
	 *        <code>null</code> . In that case, the format will be accepted
	 *        independent of the node's name. If not <code>null</code>, it will
	 *        be checked.
	 */
	public String getNodeName()
	{
		return(nodeName);
	}
	            	
	/**
	 * Returns the descriptor's list of class names. That is a string array
	 * holding the class names specified.
	 * 
	 *@return Array of class names. May be <code>null</code> if no class names
	 *        were specified; otherwise it contains at least one element and no
	 *        null entries.
	 */
	public String[] getClassNameList()
	{
		return(classNames);
	}
	
	/**
	 * Returns the number of class names this descriptor handles.
	 * 
	 *@return Number of class names. 0 if no class names were specified.
	 */
	public int getClassNameCount()
	{
		return(classNames != null ? classNames.length : 0);
	}
	
	/**
	 * Returns the name of the class at the specified position
	 * (<code>idx</code>) in this descriptor. The index must be in the range
	 * from 0 (incl.) to the {@link #getClassNameCount() element count} (excl.).
	 * 
	 * @param idx
	 *          The position of the class name to be returned.
	 * @return The name of the class name at the specifed position. May be
	 *         null if no class names were specified.
	 */
	public String getClassName(int idx) 
	{
		return(classNames != null ? classNames[idx] : null);
	}
	
	/**
	 * Returns the first, that's the default, class name of this descriptor's
	 * list.
	 * 
	 * @return The class name. May be null if no class names were specified.
	 */
	public String getFirstClassName()
	{
		return(classNames != null ? classNames[0] : null);
	}
		
	/**
	 * Returns the last class name of this descriptor's list.
	 * 
	 * @return The class name. May be null if no class names were specified.
	 */
	public String getLastClassName()
	{
		return(classNames != null ? classNames[classNames.length - 1] : null);
	}
	
	/**
	 * Returns the position of the specified class name in this descriptor's list
	 * of class names.
	 * 
	 * @param className The class name whose position is requested. May be
	 *        <code>null</code>, in which case -1 is returned. If the name is not
	 *        specified in this descriptor -1 is returned, too.
	 * @return The position (index). A value of 0 indicates that this is the
	 *         first element of the list while a value of {@link #getClassNameCount()
	 *         getClassNameCount() - 1} indicates that it is the last element of
	 *         the list. The comparison of the name is case insensitive. -1 if
	 *         the name is not supported by this descriptor.
	 */
	public int getClassNameIndex(String className)
	{
		// Always case insensitive, whatever ignoreCase holds.
		if(classNames != null && className != null)
		{
			for(int i = 0,cnt = classNames.length;i < cnt;i++)
			{
				if(className.equalsIgnoreCase(classNames[i]))
					return(i);
			}
		}
		return(-1);
	}

	// Format Descriptor
	/**
	 * Returns the index of the class in this descriptor's list that is currently
	 * attached to the specified node.
	 * 
	 * @param node The node whose class index is requested. May not be null.
	 * @return The index (position) of the class name in this descriptor. A value
	 *         of 0 indicates that it is the first element of the list while a
	 *         value of {@link #getClassNameCount() getClassNameCount() - 1}
	 *         indicates that it is the last element of the list. -1 if the node
	 *         does not have any registered class name.
	 */
	public int getClassNameIndex(Node node)
	{
		Format format = getFormat(node);
		// getFormat never returns null here, so an element without a listed class gives the
		// default format, whose index is -1.
		return(format != null ? ((ClassFormat)format).getCurClassIndex() : -1);
	}
	
	/**
	 * Returns a class format construured for the current value of the specifed
	 * node - if the node currently has any of the registered classes. If
	 * multiple classes are specified in this descriptor the returned class
	 * format's value will be that of the first class in this descriptor's list
	 * of class names that this node is associated to.
	 * 
	 * @param node
	 *          The node whose class format is to be computed. May not be null.
	 * @return The class format representing the node's class. If multiple
	 *         classes match, this will be the first of the descriptor's list of
	 *         class names an existing class of the node matches with. If the
	 *         passed node is not a DOM element or if it does not have any of the
	 *         specified classes the {@link #getEmptyFormat() empty format} is
	 *         returned.
	 */
	public ClassFormat getClassFormat(Node node)
	{
		// Only ElementDOMClass nodes have a class list; other node types, or elements with a
		// different name, yield the default format.
		if(node instanceof ElementDOMClass && ((nodeName == null) || StringToolkit.stringEquals(DOMToolkit.getLocalName(node),nodeName,ignoreCase)))
		{
			ClassList list = ((ElementDOMClass)node).getClassList();
			if(list.getSize() > 0)
			{
				if(classNames == null)
				{
					// all classes are accepted
					String[] names = list.toArray();
					// With no class list the node's first class wins, e.g. class "x y" gives a
					// format for "x".
					if(names != null && names.length > 0)
						return(getClassFormat(names[0]));
				} else
				{
					// Descriptor order decides, not the node's order: with names {"a","b"} and
					// node class "b a" the result is "a".
					for(int i = 0,cnt=classNames.length;i < cnt; i++)
					{
						if(list.hasClass(classNames[i]))
							return(new ClassFormat(this,classNames[i]));
					}
				}
			}
		}
		return((ClassFormat)getEmptyFormat());
	}
	
	/**
	 * Returns a class format for the specifed class name. If this descriptor
	 * ignores specific classes (<code>getClassNameList()</code> returns
	 * <code>null</code>, the formatters value will be exactly that name,
	 * otherwise, this method checks whether the name is among those defined in
	 * this descriptor, and if not the {@link #getEmptyFormat() empty format} is
	 * returned.
	 * 
	 * @see com.dallator.edf.format.FormatDescriptor#getFormat(java.lang.String)
	 * 
	 * @param className
	 *          The class name for which a class format is requested. May be
	 *          <code>null</code>, to indicate an invalid format.
	 * @return A valid class format if this descriptor specifies class names and
	 *         the specified name is among them or if this descriptor allows any
	 *         class name. If the name is <code>null</code> an invalid format is
	 *         returned. In any other case, an empty class format is created and
	 *         returned.
	 */
	public ClassFormat getClassFormat(String className)
	{
		// Null yields the undefined format (type 0), unlike an unknown name, which yields the
		// default format (type 1).
		if(className == null)
			return ((ClassFormat)getUndefinedFormat());

		if(classNames != null)
		{
			for(int i = 0,cnt=classNames.length;i < cnt; i++)
			{
				if(StringToolkit.stringEquals(className,classNames[i],ignoreCase))
					return(new ClassFormat(this,className));
			}
			return ((ClassFormat)getEmptyFormat());
		} else
			return(new ClassFormat(this,className));
	}
	
	/**
	 * Returns, not computes!, the specified class format. The index must be in
	 * the range from 0 (incl.) to the {@link #getClassNameCount() element count}
	 * (excl.). The value of the format is that of the class at the specified
	 * index in this descriptor's list of class names.
	 * 
	 * @param idx
	 *          The position of the class name from whose the format is generated.
	 * @return The class format having the specified class name index as its
	 *         value. The name is set just as specified by this descriptor. May
	 *         be <code>null</code> if there is not class name specified at that
	 *         index.
	 */
	public ClassFormat getClassFormat(int idx) 
	{
		// Throws ArrayIndexOutOfBoundsException for an index outside the list.
		return(classNames != null ? new ClassFormat(this,classNames[idx]) : null);
	}
	
	/**
	 * Returns, not computes!, the first, that's the default, class format of
	 * this descriptor's setup.
	 * 
	 *@return The first format specified for this descriptor. May be
	 *        <code>null</code> if there is no class name specified.
	 */
	public ClassFormat getFirstClassFormat()
	{
		return(classNames != null ? new ClassFormat(this,classNames[0]) : null);
	}
		
	/**
	 * Returns, not computes!, the last class format of this descriptor's setup.
	 * 
	 *@return The last format specified for this descriptor. May be
	 *        <code>null</code> if there is no class name specified.
	 */
	public ClassFormat getLastClassFormat()
	{
		return(classNames != null ? new ClassFormat(this,classNames[classNames.length-1]) : null);
	}
	
	/**
	 * Returns the bit mask identifying which aspects of a DOM node the
	 * descriptor uses and analyzes.
	 * 
	 * @return The bit mask of aspects the descriptor is supposed to check: 9 if
	 *         a particular node name was used when constructing this
	 *         descriptor, 8 otherwise.
	 */
	@Override
	public int getNodePropertyTypes()
	{
		return(nodePropertyTypes);
	}
	
	/**
	 * Factory method to create a class format having the default value.
	 * 
	 * @return A new class format. Never <code>null</code>.
	 */
	@Override
	public Format getEmptyFormat()
	{
		return(new ClassFormat(this));
	}
		
	/**
	 * Factory method to create an invalid class format, having no value.
	 * 
	 *@return An invalid class format. Never <code>null</code>.
	 */
	@Override
	public Format getUndefinedFormat()
	{
		return(new ClassFormat(this,null));
	}

	/**
	 * Computes a format for the passed node based on this descriptor.
	 * 
	 * @param node
	 *          The node for which to create a format. May not be null.
	 * @return The class format created for the specified node, as computed by
	 *         {@link #getClassFormat(Node) getClassFormat(Node)}. Never
	 *         <code>null</code>.
	 */
	@Override
	public Format getFormat(Node node)
	{
		return(getClassFormat(node));
	}

	/**
	 * Creates a format for the specified value.
	 * @see com.dallator.edf.format.FormatDescriptor#getFormat(java.lang.String)
	 * 
	 * @param value The distinct value of the format to be created. A value of
	 *        <code>null</code> marks an invalid format.
	 * 
	 * @return The class format as computed by {@link #getClassFormat(String)
	 *         getClassFormat(String)}. Never <code>null</code>.
	 */
	@Override
	public Format getFormat(String value)
	{
		return(getClassFormat(value));
	}

	/**
	 * Determines whether the format for the specified node matches the format of
	 * this descriptor. That is whether the descriptor's node name matches the
	 * node's one and whether the node currently has any of the specified class
	 * names. If the descriptor has multiple class names any of these is fine.
	 * 
	 * @param node
	 *          The node to be checked for matching format. May not be null.
	 * @return A value of <code>true</code>, if teh class format descriptor
	 *         matches the given description.
	 */
	@Override
	public boolean isSameFormat(Node node)
	{
		if(node instanceof ElementDOMClass && ((nodeName == null) || StringToolkit.stringEquals(DOMToolkit.getLocalName(node),nodeName,ignoreCase)))
		{
			ClassList list = ((ElementDOMClass)node).getClassList();
			if(list.getSize() > 0)
			{
				if(classNames == null)
				{
					// all classes are accepted
					return(true);
				} else
				{
					// Mirrors getClassFormat(Node) but only reports whether any listed class is
					// present.
					for(int i = 0,cnt = classNames.length;i < cnt; i++)
					{
						if(list.hasClass(classNames[i]))
							return(true);
					}
				}
			}
		}
		return(false);
	}
	
	/**
	 * Removes any class names specifed in this format from the given DOM node.
	 * If this descriptor has no class names, all classes are removed.
	 * 
	 * @param node
	 *          The element to remove the class names from. May not be null.
	 */
	@Override
	public void removeFormat(Node node)
	{
		// With no class list every class on the node is removed, not just one.
		if(classNames != null)
			DOMToolkit.removeAllClasses(node,classNames);
		else
			DOMToolkit.removeAllClasses(node);				
	}
			
	// Constructors
	
	private void validateClassNames(String[] classNameList)
	{
		int cnt = classNameList.length;
		// Rejects an empty array so getFirstClassName and getLastClassName can index it without
		// checks.
		if(cnt == 0)
			throw new RuntimeException("class name list may not be empty");
		for(int i = 0;i < cnt;i++)
		{
			if(StringToolkit.isEmpty(classNameList[i]))
				throw new RuntimeException("class name list may not have empty entries");
		}
	}
			
	private static String[] tokenizeClassNames(String names)
	{
		String[] list = StringToolkit.tokenize(names,StringToolkit.STRING_SPACE);
		if(list != null)
			return(list);
		else
			throw new RuntimeException("space separated class name list may not be empty");
	}
	
	// Object
	
	/**
	 * Checks whether the given object is the same as this class format
	 * descriptor.
	 * 
	 * @param other
	 *          The object to be compared with this class format. May be
	 *          <code>null</code>.
	 * @return <code>true</code>, if the two objects are the same, ie the same
	 *         node name (if any) and the same list of classes. Case is ignored.
	 */
	@Override
	public boolean equals(Object other)
	{
		if(other == this)
			return(true);
		else if(other instanceof ClassFormatDescriptor)
		{
			ClassFormatDescriptor desc = (ClassFormatDescriptor)other;
			// Agrees with hashCode: both compare names ignoring case, by lower-casing for the
			// hash.
			return(
				(   1 == 1)&&
				(   1 == 1)&&
				StringToolkit.objectEquals(nodeName,desc.nodeName,ignoreCase) &&
				StringToolkit.arrayEquals(classNames,desc.classNames,caseInsensitive) 
			);
		} else
			return(false);
	}
	
	/**
	 * Returns the hash code value for this class format descriptor. The hash
	 * code is based on the properties of this object. The value is cached to
	 * improve performance for repeated invocations. It's a method to determine
	 * that to object are surely dofferent, while if two instances of this class
	 * compute to the same value they may still be different.
	 * 
	 * @return Hash code.
	 */
	@Override
	public int hashCode()
	{
		if (cachedHashCode == 0)
		{
			int code = 0;

			if(classNames != null)
			{
				for(int i = 0,cnt = classNames.length;i < cnt;i++)
					code = code * 31 + classNames[i].toLowerCase().hashCode();
			}		        
			if (nodeName != null)
				code ^= nodeName.toLowerCase().hashCode();
			// The two XOR steps together flip bits 8 to 23, i.e. XOR with 0xffff00.
			code ^= 0xff00;
			code ^= 0xff0000;
			// A result of 0 is replaced by 1 so the zero "not computed" marker is never cached and
			// recomputed on every call.
			cachedHashCode = (code == 0) ? 1 : code;
		}
		return cachedHashCode;
	}
	
	/**
	 * Returns a String representation of this class format.
	 * 
	 * @return String representation of the descriptor.
	 */
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(SystemToolkit.getSimpleClassName(this.getClass()));
		buf.append("[");
		if(nodeName != null)
		{
			buf.append("nodeName=");
			buf.append(nodeName);
			buf.append(",");
		}
		buf.append("classNameList=[");
		if(classNames != null)
		{
			int cnt = classNames.length;
			if(cnt > 0)
			{
				buf.append(classNames[0]);
				for(int i = 1; i < cnt; i++)
				{
					buf.append(",");
					buf.append(classNames[i]);
				}
			}
		}	else
			buf.append("null");
		buf.append("]]");
		return(buf.toString());
	}

}
