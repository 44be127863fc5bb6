package com.dallator.edf.format;

import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;

/**
 * Implements a format based on class names that can be applied to DOM nodes.
 */
public class ClassFormat extends Format
{
	/**
	 * Never null after construction: every constructor either assigns it directly or delegates to
	 * one that does.
	 */
	final ClassFormatDescriptor descriptor	;

	String			curClass								;
	// 0: no value, 1: default value, 2: one of the descriptor's class names
	int					type										= TYPE_UNDEFINED			;
	/**
	 * Sentinel -2 means "not computed yet"; -1 is a real result from getClassNameIndex, so the two
	 * must stay distinct.
	 */
	int					cachedClassIndex				= -2							;

	/**
	 * Constructs a class format for the specified class as specified in the
	 * descriptor.
	 * 
	 * @param descriptor
	 *          The descriptor identifying all possible class names for the
	 *          format.
	 */
	public ClassFormat(ClassFormatDescriptor descriptor)
	{
		this(descriptor,"[Default]");
	}

	/**
	 * Constructs a class format for the specified class as specified in the
	 * descriptor.
	 * 
	 * @param descriptor
	 *          The descriptor identifying all possible class names for the
	 *          format.
	 * @param valueText
	 *          The string representation of the class for this format. The
	 *          string must be one of the strings specifed in the class format
	 *          descriptor. May be null.
	 */
	public ClassFormat(ClassFormatDescriptor descriptor, String valueText)
	{
		if(descriptor == null)
			throw new RuntimeException("format descriptor must be specified");

		this.descriptor = descriptor;
		applyValue(valueText,false);
	}

	/**
	 * Constructs a format without a descriptor but just a single class name. No
	 * particular node name is taken into account. Thus, a class format may be
	 * applied to any node having this class name. The default value will be set.
	 * 
	 * @param className
	 *          The name of the class this format is supposed to represent.
	 */		
	public ClassFormat(String className) 
	{
		this(className,"[Default]");
	}
	
	/**
	 * Constructs a format without a descriptor but just a single class name. No
	 * particular node name is taken into account. Thus, a class format may be
	 * applied to any node having this class name.
	 * 
	 * @param className
	 *          The name of the class this format is supposed to represent.
	 * @param valueText
	 *          The string representation of the class for this format. The
	 *          string must be one of the strings specifed in the class format
	 *          descriptor. May be null.
	 */		
	public ClassFormat(String className, String valueText) 
	{
		descriptor = new ClassFormatDescriptor(className);
		applyValue(valueText,false);
	}

	/**
	 * Constructs a format without a descriptor but with a list of multiple class
	 * names. No particular node name is taken into account. Thus, a class format
	 * may be applied to any node having at least one of these class names.
	 * <ul>
	 * <li>If none of the class names is present, the value text will be null.
	 * <li>If one of the classes is present, its name will be set as the value
	 * text.
	 * <li>If multiple class names are present, the first specified class name is
	 * set and all other present classes are getting removed.
	 * </ul>
	 * 
	 * @param classNameList
	 *          The list of class names to be applied for this format. May not be
	 *          null or empty, nor may it contain null or empty entries. The list
	 *          is not changeable and only one of the specified names is returned
	 *          as a value text.
	 */		
	public ClassFormat(String[] classNameList) 
	{
		this(classNameList,"[Default]");
	}

	/**
	 * Constructs a format without a descriptor but with a list of multiple class
	 * names. No particular node name is taken into account. Thus, a class format
	 * may be applied to any node having at least one of these class names.
	 * <ul>
	 * <li>If none of the class names is present, the value text will be null.
	 * <li>If one of the classes is present, its name will be set as the value
	 * text.
	 * <li>If multiple class names are present, the first specified class name is
	 * set and all other present classes are getting removed.
	 * </ul>
	 * 
	 * @param classNameList
	 *          The list of class names to be applied for this format. May not be
	 *          null or empty, nor may it contain null or empty entries. The list
	 *          is not changeable and only one of the specified names is returned
	 *          as a value text.
	 * @param valueText
	 *          The string representation of the class for this format. The
	 *          string must be one of the strings specifed in the class format
	 *          descriptor. May be null.
	 */		
	public ClassFormat(String[] classNameList, String valueText) 
	{
		this(new ClassFormatDescriptor(classNameList),valueText);
	}

	/**
	 * Constructs a format without a descriptor but with a list of multiple class
	 * names. The specified node name will be considered, only.
	 * <ul>
	 * <li>If none of the class names is present, the value text will be null.
	 * <li>If one of the classes is present, its name will be set as the value
	 * text.
	 * <li>If multiple class names are present, the first specified class name is
	 * set and all other present classes are getting removed.
	 * </ul>
	 * 
	 * @param classNameList
	 *          The list of class names to be applied for this format. May not be
	 *          null or empty, nor may it contain null or empty entries. The list
	 *          is not changeable and only one of the specified names is returned
	 *          as a value text.
	 * @param valueText
	 *          The string representation of the class for this format. The
	 *          string must be one of the strings specifed in the class format
	 *          descriptor. May be null.
	 * @param nodeNameFilter
	 *          The specific node name this format is supposed to be applied to.
	 */		
	public ClassFormat(String[] classNameList, String valueText, String nodeNameFilter) 
	{
		this.descriptor = new ClassFormatDescriptor(nodeNameFilter,classNameList);
		applyValue(valueText,false);
	}
	
	// Override
	
	/**
	 * Returns the descriptor for this format.
	 * 
	 *@return Format descriptor. May not be null.
	 */
	@Override
	public FormatDescriptor getFormatDescriptor()
	{
		return descriptor;
	}

	/**
	 * Returns the class format descriptor of this class format.
	 * 
	 *@return Format descriptor. May not be null.
	 */
	public ClassFormatDescriptor getDescriptor()
	{
		return descriptor;
	}
	
	public int getClassCount()
	{
		return descriptor.classNames.length;
	}
	
	public String getClassName(int idx)
	{
		return descriptor.classNames[idx];
	}
	
	public String[] getClassNames()
	{
		return descriptor.classNames;
	}
	
	/**
	 * Returns the name of the node this format can be applied to.
	 * 
	 * @return Node name. May be null. A value of <code>null</code> will allow
	 *         all node names.
	 */
	@Override
	public String getNodeName()
	{
		return descriptor.nodeName;
	}

	// Format Property
	
	@Override
	public int getType()
	{
		return type;
	}

	/**
	 * Checks whether the given node has the given format.
	 * <ul>
	 * <li>If the current class is <code>null</code> or not valid, <code>false</code>
	 *     is returned.
	 * <li>If the node name of the current format is specified and does not match
	 *     the local name of the node thenn <code>false</code> is returned.
	 * </ul>
	 * It is determined whether the node has a class equal to the current class
	 * and this result will be returned.
	 * 
	 * @param node
	 *          The DOM node to be checked for the format. May not be null.
	 */
	@Override
	public boolean isFormatted(Node node)
	{
		// Only type 2 can match, so the "[Default]" marker held in curClass by type 1 is never
		// looked up as a real class on the node.
		if((type == TYPE_VALID) && DOMToolkit.hasClass(node,curClass))
		{
			// A null node name accepts any element; otherwise the local name must match, ignoring
			// case per the descriptor.
			if(descriptor.nodeName != null)
			{
				String name = DOMToolkit.getLocalName(node);
				return (StringToolkit.stringEquals(name,descriptor.nodeName,descriptor.ignoreCase));
			}	else
				return(true);
		}	else
			return(false);
	}
	
	/**
	 * Adds this class to the specified DOM node. If the format is {@link
	 * #isValid() valid} the format's current value is added as a new class to
	 * the DOM node. In addition, any other class of the descriptor's list of
	 * classes is removed - if it exists.
	 * 
	 * @param node
	 *          The node to add the class to. May not be null.
	 */
	@Override
	public void addFormat(Node node)
	{
		// Types 0 and 1 leave the node untouched, so applying an empty or default format adds
		// nothing.
		if(type == TYPE_VALID)
		{
			String[] names = descriptor.classNames;
			// Sibling classes of the descriptor are removed first so the node ends with exactly
			// one of them, e.g. names {"a","b"} with curClass "b" removes "a" and keeps or adds
			// "b".
			for(int i = 0,cnt = names.length;i < cnt;i++)
			{
				// This test is case sensitive while matching in applyValue ignores case, so a
				// differently cased node class is removed before curClass is added.
				if( ! names[i].equals(curClass))					
					DOMToolkit.removeClass(node,names[i]);
			}                                   
			DOMToolkit.addClass(node,curClass);
		}
	}
		
	/**
	 * Sets the new value of this style format by its string representation. The
	 * specified value text must match one of the possible values defined in the
	 * format descriptor, implicitly checked using {@link #applyValue(String,boolean)
	 * applyValue(String, boolean)}.
	 * 
	 * @param valueText
	 *          The string representation of the new value. May be null.
	 */
	@Override
	public void setValueText(String valueText)
	{
		applyValue(valueText,true);
	}
		
	/**
	 * Maps any input to one of three states: null gives type 0, "[Default]" or "" gives type 1,
	 * and a listed name gives type 2. An unlisted name falls back to type 1 instead of failing.
	 */
	private void applyValue(String newClass, boolean fireChangeEvent)
	{
		if(newClass == null)
			updateState(TYPE_UNDEFINED,null,fireChangeEvent);
		else if(newClass.equals("[Default]") || newClass.length() == 0)
			updateState(TYPE_EMPTY,"[Default]",fireChangeEvent);
		else
		{
			// Dereferenced without a null check, so a descriptor built with a null class list
			// throws here for any non-default value.
			String[] clazz = descriptor.classNames;
			for(int i = 0,cnt = clazz.length;i < cnt;i++)
			{       
				if(StringToolkit.stringEquals(newClass,clazz[i],descriptor.ignoreCase))
				{
					// Stores the caller's spelling, not the descriptor's, so getValueText may
					// differ in case from the listed name.
					updateState(TYPE_VALID,newClass,fireChangeEvent);
					return;
				}
			}
			updateState(TYPE_EMPTY,"[Default]",fireChangeEvent);
		}
	}

	private void updateState(int type, String clazz, boolean fireEvent)
	{
		// Change events fire only when the state really changes; a case-only difference in the
		// class name counts as no change.
		if((type != this.type) || ! StringToolkit.objectEquals(clazz,curClass,descriptor.caseInsensitive))
		{
			this.type = type;
			this.curClass = clazz;
			// Resetting the cache on every change keeps getCurClassIndex in step with curClass.
			cachedClassIndex = -2;
			if(fireEvent)
				fireChangeEvent(new FormatChangeEvent());
		}
	}
	
	/**
	 * Returns the value text for this format. For a single class format this is
	 * the name of the class itself.
	 * 
	 *@return The format's value text. May be null if the format is empty.
	 */
	@Override
	public String getValueText()
	{
		return curClass;
	}
		
	public String getCurClass()
	{
		return curClass;
	}
	
	/**
	 * Returns the index of the current class in the descriptor's list of class
	 * names.
	 * 
	 *@return A value greater or equal to zero if the current class is valid. If
	 *        the current class is not valid or null, -1 is returned.
	 */
	public int getCurClassIndex()
	{
		// Computed lazily because most formats never ask for their index; updateState resets it to
		// -2.
		if(cachedClassIndex == -2)
			cachedClassIndex = descriptor.getClassNameIndex(curClass);
		return cachedClassIndex;
	}
		
	/**
	 * Returns the human readable name of the this format: If it is valid or
	 * empty, "Added Class" or "Removed Class" is returned, followed by the
	 * current value if it has content.
	 *
	 *@return The presentation name for Undo/Redo if a new value is set, or
	 *        removed if empty.
	 */
	@Override
	public String getPresentationName()
	{
		// Relies on isValid and isEmpty from the base class, which presumably key off the type
		// values set here.
		if(isValid())
			return withClassName("Added Class");
		else if(isEmpty())
			return withClassName("Removed Class");
		else
			return(super.getPresentationName());
	}

	private String withClassName(String attrName)
	{
		if(StringToolkit.hasContent(curClass))
		{
			StringBuffer buf = new StringBuffer(attrName);
			buf.append(" \"");
			buf.append(curClass);
			buf.append("\"");
			attrName = buf.toString();
		}
		return(attrName);
	}

	// Object

	/**
	 * Checks whether the specified object is semantically identical to this
	 * class format.
	 * 
	 * @param other
	 *          The object to be compared to this class format. May be null.
	 * @return <code>true</code> if and only if <code>other</code> is not
	 *         <code>null</code> and this and <code>other</code> represent the
	 *         same class and have the same descriptor.
	 */
	@Override
	public boolean equals(Object other)
	{
		// The typed overload compares case-insensitively and needs equal descriptors, so formats
		// from different descriptors never compare equal.
		return(other == this) || (other instanceof ClassFormat) && equals((ClassFormat)other);
	}
		
	public final boolean equals(ClassFormat other)
	{
		// No hashCode override appears here, so equal formats may not hash alike unless the base
		// class handles it.
		return(other == this) ||
			StringToolkit.objectEquals(curClass,other.curClass,descriptor.ignoreCase) &&
			SystemToolkit.objectEquals(descriptor,other.descriptor);			
	}
	
	
}
