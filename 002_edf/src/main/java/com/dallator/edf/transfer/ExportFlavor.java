package com.dallator.edf.transfer;

/**
 * Exports the selected ranges of a document as one kind of transfer data (HTML, plain text, an
 * image, ...), offered under the data flavor of its MIME type.
 */
public abstract class ExportFlavor {
    private final String id;
    private final String mimeType;
    private final String name;
    private final String description;

    /**
     * @param id the identifier of the flavor
     * @param mimeType the MIME type, with representation class, the data is offered as
     * @param name the name of the data flavor shown to the user
     * @param description what the flavor exports
     */
    protected ExportFlavor(String id, String mimeType, String name, String description) {
        this.id = id;
        this.mimeType = mimeType;
        this.name = name;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the data for the ranges of the parameter, of the representation class of the MIME
     * type, or null if there is nothing to export in this flavor.
     */
    public abstract Object transformDocumentRanges(ExportParam exportParam);
}
