/*
 * Parses a source into a document: the flags choose the document type (as the XMLContainer
 * document types, XHTML by default) and the level the cleanup level of XMLProcessor.
 */
package com.dallator.xml.parser;

import com.dallator.util.text.XMLSource;
import com.dallator.xml.sourceloader.XMLContainer;
import com.dallator.xml.sourceloader.XMLProcessor;

import java.io.IOException;

import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

/**
 * Parser of documents for nested content.
 */
public class DocumentParser {

    private int flags = XMLContainer.DOCUMENT_TYPE_XHTML;

    private int level = 0;

    public DocumentParser() {
        super();
    }

    /**
     * Sets the document type to parse into.
     */
    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Sets the cleanup level.
     */
    public void setLevel(int level) {
        this.level = level;
    }

    public ParseResult parse(XMLSource source) throws IOException, SAXException, TransformerException {
        final XMLProcessor processor = new XMLProcessor();
        processor.setDocumentType(this.flags);
        processor.setCleanup(this.level);
        final XMLContainer container = processor.process(source);
        return new ParseResult(container.getDocument());
    }
}
