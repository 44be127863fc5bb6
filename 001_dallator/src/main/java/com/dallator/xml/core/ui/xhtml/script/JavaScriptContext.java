package com.dallator.xml.core.ui.xhtml.script;

import com.dallator.util.TextSearch;
import com.dallator.util.beans.BeanList;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.dom.DomUtils;

import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * This class holds the JavaScript context. JavaScript is executed in this context, and
 * new javascript objects may be generated with this context as well.
 *
 * @see com.dallator.xml.core.ui.xhtml.script.ContextScriptable
 */

public class JavaScriptContext extends BeanObject
            {
    private boolean initialized;
	private Context context;
	private ScriptWrapFactory wrapFactory;
	private Scriptable topLevelScope;
	private ScriptScreen screenWrapper;
	private ScriptNavigator navigatorWrapper;
	private ScriptWindow windowWrapper;
	private LocationObject locationWrapper;
	private Scriptable documentWrapper;
    private Document document;
    private boolean enabled;
    private boolean allowWindowResizing;
    private boolean allowWindowMoving;
    private boolean allowWindowRaising;
    private boolean allowWindowLowering;
    private BeanList timerList = new BeanList();

    /**
     * Default constructor.
     */
    public JavaScriptContext() {
        super();
    }

    /**
     * Initializes the JavaScriptContext with the DOM document.
     *
     * @param document the Document to initialize this context with.
     */
    public void init(Document document) {
        if(!initialized && document != null) {
            this.document = document;
            wrapFactory = new ScriptWrapFactory();
            wrapFactory.setJavaPrimitiveWrap(false);
    		context = Context.enter();
	    	context.setWrapFactory(wrapFactory);
		    topLevelScope = context.initStandardObjects();
		    restrictJavaAccess();
    		defineHostClasses();
            locationWrapper = (LocationObject)getNewScopeInstance(topLevelScope, "Location");
            locationWrapper.setParentScope(topLevelScope);
            locationWrapper.setJavaScriptContext(this);
            screenWrapper = (ScriptScreen)createHostObject("Screen", "screen");
            navigatorWrapper = (ScriptNavigator)createHostObject("Navigator", "navigator");
            windowWrapper = (ScriptWindow)createHostObject("Window", "window");
            documentWrapper = (Scriptable)wrapFactory.wrap(context, topLevelScope, document, null);
            documentWrapper.setParentScope(null);
            Scriptable emptyLocation = context.newObject(topLevelScope);
            emptyLocation.setParentScope(topLevelScope);
            ScriptableObject.putProperty(emptyLocation, "location", locationWrapper);
            documentWrapper.setPrototype(emptyLocation);
            ScriptableObject.putProperty(topLevelScope, "document", documentWrapper);
            initialized = true;
	    }
	}

    /**
     * Resets and releases all resources used by this context.
     */
    public void release() {
        if(initialized) {
            ScriptableObject.deleteProperty(topLevelScope, "document");
            windowWrapper = null;
            navigatorWrapper = null;
            screenWrapper = null;
            locationWrapper = null;
            topLevelScope = null;
            context = null;
            Context.exit();
            wrapFactory = null;
            document = null;
            initialized = false;
        }
    }

    /**
     * Returns the Mozilla Context instance this script context is using internally.
     *
     * @return the Context instance this script context is using internally
     */
    public Context getContext() {
        return context;
    }

    /**
     * Sets the enabled state of the scripting context.
     *
     * @param enabled the enabled state for the scripting context; if false, no script is
     * executed on this context.
     */
    public void setEnabled(boolean enabled) {
        if(enabled != this.enabled) {
            this.enabled = enabled;
		    firePropertyChange("enabled", !this.enabled, this.enabled);
        }
    }

    /**
     * Returns whether this context is enabled or not.
     *
     * @return whether this context is enabled to execute script.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets whether the window is allowed to be resized by the script.
     *
     * @param allowWindowResizing the desired value for the resizing state
     */
    public void setAllowWindowResizing(boolean allowWindowResizing) {
        if(allowWindowResizing != this.allowWindowResizing) {
            this.allowWindowResizing = allowWindowResizing;
		    firePropertyChange("allowWindowResizing", !this.allowWindowResizing, this.allowWindowResizing);
        }
    }

    /**
     * Returns whether the window is allowed to be resized by the script.
     *
     * @return whether the window is allowed to be resized by the script.
     */
    public boolean getAllowWindowResizing() {
        return allowWindowResizing;
    }

    /**
     * Sets whether the window is allowed to be moved by the script.
     *
     * @param allowWindowMoving the desired value for the moving state
     */
    public void setAllowWindowMoving(boolean allowWindowMoving) {
        if(allowWindowMoving != this.allowWindowMoving) {
            this.allowWindowMoving = allowWindowMoving;
		    firePropertyChange("allowWindowMoving", !this.allowWindowMoving, this.allowWindowMoving);
        }
    }

    /**
     * Returns whether the window is allowed to be moving by the script.
     *
     * @return whether the window is allowed to be moving by the script.
     */
    public boolean getAllowWindowMoving() {
        return allowWindowMoving;
    }

    /**
     * Sets whether the window is allowed to be raised by the script. This has no real use
     * other than providing script accessibility.
     *
     * @param allowWindowRaising the desired value for the raising state
     */
    public void setAllowWindowRaising(boolean allowWindowRaising) {
        if(allowWindowRaising != this.allowWindowRaising) {
            this.allowWindowRaising = allowWindowRaising;
		    firePropertyChange("allowWindowRaising", !this.allowWindowRaising, this.allowWindowRaising);
        }
    }

    /**
     * Returns whether the window is allowed to be raised by the script. This has no real use
     * other than providing script accessibility.
     *
     * @return whether the window is allowed to be raised by the script.
     */
    public boolean getAllowWindowRaising() {
        return allowWindowRaising;
    }

    /**
     * Sets whether the window is allowed to be lowered by the script. This has no real use
     * other than providing script accessibility.
     *
     * @param allowWindowLowering the desired value for the lowering state
     */
    public void setAllowWindowLowering(boolean allowWindowLowering) {
        if(allowWindowLowering != this.allowWindowLowering) {
            this.allowWindowLowering = allowWindowLowering;
		    firePropertyChange("allowWindowLowering", !this.allowWindowLowering, this.allowWindowLowering);
        }
    }

    /**
     * Returns whether the window is allowed to be lowered by the script. This has no real use
     * other than providing script accessibility.
     *
     * @return whether the window is allowed to be lowered by the script.
     */
    public boolean getAllowWindowLowering() {
        return allowWindowLowering;
    }

    /**
     * Returns the list of active timers set for this context.
     *
     * @return the list of active timers set for this context
     */
    public BeanList getTimerList() {
        return timerList;
    }

    /**
     * Returns the document for which this context was initialized for
     *
     * @return the document for which this context was initialized for
     */
    public Document getDocument() {
        return document;
    }
    
    // wrapper methods

    /**
     * Returns the top-level scope to use for all javascript objects
     *
     * @return the top-level scope to use for all javascript operations
     */
    public Scriptable getTopLevelScope() {
        return topLevelScope;
    }

    /**
     * Returns the wrapper for the screen object, intended to be used as a wrapper for
     * 'screen'.
     *
     * @return the wrapper for the screen object, intended to be used as a wrapper for
     * 'screen'.
     */
    public ScriptScreen getScreenWrapper() {
        return screenWrapper;
    }

    /**
     * Returns the wrapper for the navigator object, intended to be used as a wrapper for
     * 'navigator'.
     *
     * @return the wrapper for the navigator object, intended to be used as a wrapper for
     * 'navigator'.
     */
    public ScriptNavigator getNavigatorWrapper() {
        return navigatorWrapper;
    }

    /**
     * Returns the wrapper for the window object, intended to be used as a wrapper for
     * 'window'.
     *
     * @return the wrapper for the window object, intended to be used as a wrapper for
     * 'window'.
     */
    public ScriptWindow getWindowWrapper() {
        return windowWrapper;
    }

    /**
     * Returns the wrapper for the document object, intended to be used as a wrapper for
     * 'document'.
     *
     * @return the wrapper for the document object, intended to be used as a wrapper for
     * 'document'.
     */
    public Scriptable getDocumentWrapper() {
        return documentWrapper;
    }

    /**
     * Returns a new instance of a Java Script Object representing the Object whose name is
     * passed as parameter. This should be a class name previously registered.
     *
     * @param scope the scope in which to create the new instance
     * @param javaScriptObjectName the JavaScript name of the object to instantiate
     * @return the instantiated javascript object
     */
    public Scriptable getNewScopeInstance(Scriptable scope, String javaScriptObjectName) {
	    return context.newObject(scope, javaScriptObjectName);
    }

    /*
     * Removes the LiveConnect package objects from the top-level scope and keeps
     * java.lang.Class out of reach of scripts, so that document scripts only see the
     * host objects and the Java objects registered by the application.
     */
    private void restrictJavaAccess() {
        try {
            context.setClassShutter(new ClassShutter() {
                public boolean visibleToScripts(String fullClassName) {
                    return !Class.class.getName().equals(fullClassName);
                }
            });
        } catch(SecurityException e) {
            // the context already has a class shutter
        }
        String[] names = {"Packages", "java", "javax", "org", "com", "edu", "net",
                "getClass", "JavaAdapter", "JavaImporter"};
        for(int i=0; i<names.length; i++) {
            ScriptableObject.deleteProperty(topLevelScope, names[i]);
        }
    }

    /*
     * Registers the host object classes in the top-level scope.
     */
    private void defineHostClasses() {
		try {
			ScriptableObject.defineClass(topLevelScope, LocationObject.class);
			ScriptableObject.defineClass(topLevelScope, MimeTypeObject.class);
			ScriptableObject.defineClass(topLevelScope, ScriptNavigator.class);
			ScriptableObject.defineClass(topLevelScope, ScriptPlugin.class);
			ScriptableObject.defineClass(topLevelScope, ScriptScreen.class);
			ScriptableObject.defineClass(topLevelScope, ScriptWindow.class);
		} catch(Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Registers a Java-defined object to make it accessible by JavaScript through
     * the name passed.
     *
     * @param name the name of the Java object to be used in the script
     * @param javaObject the Java object to register
     * @return the NativeJavaObject that has been put into the script context to wrap the
     * passed Java object instance
     */
    public Scriptable setJavaObject(String name, Object javaObject) {
        Scriptable scriptObject = (Scriptable)Context.javaToJS(javaObject, topLevelScope);
        scriptObject.setParentScope(topLevelScope);
	    ScriptableObject.putProperty(topLevelScope, name, scriptObject);
        return scriptObject;
    }

    /**
     * Returns the Scriptable object that is associated to the Java-defined object.
     * Note that this method currently returns a NativeJavaObject instance that might not be
     * the one registered through setJavaObject.
     *
     * @param javaObject the object to get a Scriptable wrapper for
     * @return the Scriptable wrapping the specified Java object
     */
    public Object wrapJavaObject(Object javaObject) {
        return Context.javaToJS(javaObject, topLevelScope);
    }

    /**
     * Registers a JavaScript-defined object to make it accessible by JavaScript through
     * the name passed. This method is simply a convenience wrapper around putProperty, and
     * is provided as an helper.
     *
     * @param scriptObject the Scriptable object to which the specified name is added as property
     * @param name the name of the object to be used in the script
     * @param javaObject the JavaScript object to register
     */
    public static void setJavaScriptObject(Scriptable scriptObject, String name, Object javaObject) {
	    ScriptableObject.putProperty(scriptObject, name, javaObject);
    }

    /**
     * Unregisters the Java object that has been previously registered with name name
     *
     * @param name the name of the Java object to deregister
     */
    public void removeJavaObject(String name) {
	    ScriptableObject.deleteProperty(topLevelScope, name);
    }

    /**
     * Executes the specified script in the specified scope
     *
     * @param scope the scope to use to evaluate the script
     * @param script the script to evaluate
     * @return the result of the script evaluation
     */
    public String executeScript(Scriptable scope, String script) {
		try {
    		if(enabled && initialized && script != null) {
    			script = script.trim();
    			if(TextSearch.isNotEmpty(script)) {
					if(scope==null) scope = windowWrapper;
    			    return Context.toString(context.evaluateString(scope, script, "Application", 1, null));
    			}
    		}
		} catch(Throwable t) {
			System.out.println("Java script error on page");
		}
		return null;
    }

    /**
     * Executes the script held by the handler attribute named handlerName on the
     * specified node and on each of its ancestors
     *
     * @param node the node to retrieve the script from
     * @param handlerName the name of the handler to retrieve
     */
    public void executeScriptForNode(Node node, String handlerName) {
		if(enabled && initialized) {
			for(; node!=null; node=node.getParentNode()) {
				String script = DomUtils.getAttributeValue(node, handlerName, null, true);
				if(script != null) {
					executeScript(new NativeJavaObject(windowWrapper, node, null), script);
				}
			}
		}
    }

    /*
     * Creates an instance of a javascript host object, and sets its parent scope 
     * to be the global scope.  Publishes the new object as the specified
     * name in the global scope, and then returns the new instance.
     */
	private Scriptable createHostObject(String className, String objectName) {
		Scriptable instance = context.newObject(topLevelScope, className);
		instance.setParentScope(topLevelScope);
		if(instance instanceof ContextScriptable) {
			((ContextScriptable)instance).setJavaScriptContext(this);
		}
		ScriptableObject.putProperty(topLevelScope, objectName, instance);
		return (instance);
	}
}
