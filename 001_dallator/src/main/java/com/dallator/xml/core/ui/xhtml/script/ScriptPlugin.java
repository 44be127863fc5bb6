package com.dallator.xml.core.ui.xhtml.script;

import com.dallator.util.ObjectUtils;

/**
 * This class wraps the JavaScript object for a particular type of plugin.
 */

public class ScriptPlugin extends ContextScriptable {
  
    private String description;
    private String fileName;
    private int length;
    private String name;

    /**
     * Constructor.
     */
    public ScriptPlugin() {
        super();
    }

    /**
     * Returns the class name for this object, mandatory method.
     *
     * @return the class name for this object
     */
    public String getClassName() {
        return "Plugin";
    }

    /**
     * Sets the description property
     *
     * @param description the plugin description
     */
    public void setDescription(String description) {
        if(!ObjectUtils.isEqual(description, this.description)) {
            String oldDescription = this.description;
            this.description = description;
            firePropertyChangeEvent("description", oldDescription, this.description);
        }
    }

    /**
     * Returns the description property
     *
     * @return the plugin description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the file name of this plugin.
     *
     * @param fileName the file name for this plugin
     */
    public void setFileName(String fileName) {
        if(!ObjectUtils.isEqual(fileName, this.fileName)) {
            String oldFileName = this.fileName;
            this.fileName = fileName;
            firePropertyChangeEvent("fileName", oldFileName, this.fileName);
        }
    }

    /**
     * Returns the file name associated to this plugin.
     *
     * @return the file name associated to this plugin
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Sets the length property for this plugin. No property change event is fired.
     *
     * @param length the length of this plugin
     */
    public void setLength(int length) {
        if(length != this.length) {
            this.length = length;
        }
    }

    /**
     * Returns the length property of this plugin
     *
     * @return the length of this plugin
     */
    public int getLength() {
        return length;
    }

    /**
     * Sets the name of the plugin
     *
     * @param name the name of the plugin
     */
    public void setName(String name) {
        if(!ObjectUtils.isEqual(name, this.name)) {
            String oldName = this.name;
            this.name = name;
            firePropertyChangeEvent("name", oldName, this.name);
        }
    }

    /**
     * Returns the plugin's name
     *
     * @return the plugin's name
     */
    public String getName() {
        return name;
    }

    // wrapped js get methods
    
    /**
     * The plugin description, as a String
     *
     * @return the plugin's description
     */
    public String jsGet_description() {
        return description;
    }

    /**
     * File name of the plugin, as a String
     *
     * @return the file name of the plugin
     */
    public String jsGet_fileName() {
        return fileName;
    }

    /**
     * Length of the plugin (read-only)
     *
     * @return the length of the plugin
     */
    public int jsGet_length() {
        return length;
    }

    /**
     * Name of the plugin, as a String
     *
     * @return the name of the plugin
     */
    public String jsGet_name() {
        return name;
    }

}
