/*
 * Passes pasted content through a configured JavaScript paste handler before it is imported,
 * unless the import is flagged as a whole-document import. The pasted DOM is serialized to a
 * single line of XML and escaped. It is then handed, with the handler name and MIME type, to
 * callEventHandler on the editor's JavaScript object. The XML that comes back is parsed into a
 * Document, which replaces the import result's document.
 */
package com.dallator.eong.paste;

import com.dallator.edf.transfer.ImportFilter;
import com.dallator.edf.transfer.ImportParam;
import com.dallator.edf.transfer.ImportResult;
import com.dallator.eong.Editor;
import com.dallator.util.text.XMLLoader;
import com.dallator.util.text.XMLSource;
import com.dallator.xml.sourceloader.XMLProcessor;
import com.dallator.xml.sourceloader.XMLSerializer;

import java.io.IOException;
import java.io.StringReader;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PasteImportFilter
  implements ImportFilter
  {
  private Editor editor;
  
  public PasteImportFilter(Editor editor)
    {
    this.editor = editor;
    }
  
  public boolean filterImportDocument(ImportParam importParam, ImportResult importResult)
    {
    boolean loadAsDocument = false;
    // The property is read through toString and Boolean.parseBoolean, so only the text "true" (in
    // any letter case) skips the script. A missing property map or key means the script runs.
    if (importParam.getProperties() != null && importParam.getProperties().containsKey("document-import"))
      loadAsDocument = Boolean.parseBoolean(importParam.getProperties().get("document-import").toString()); 
    if (!loadAsDocument)
      importResult.setDocument(applyPasteScript(importResult.getDocument(), importResult.getDataFlavor().getMimeType()));
    // Returns false whether or not the script ran.
    return false;
    }

  private Document applyPasteScript(Document document, String mimeType)
    {
    XMLSerializer xs = new XMLSerializer();
    xs.setEncoding(document.getInputEncoding());
    // With no declaration, no pretty-printing and an empty line separator, the markup comes out as
    // one line.
    xs.setXMLDeclaration(false);
    xs.setPrettyPrint(false);
    xs.setLineSeparator("");
    // Backslashes are doubled first and single quotes escaped second, so the backslashes added for
    // quotes are not doubled again. For example, a'b\c becomes a\'b\\c.
    String xml = xs.serialize(document).replace("\\", "\\\\").replace("\'", "\\\'");
    String onPasteHandler = editor.getEditorConfiguration().getProperty("ONPASTE");
    Object[] args = new Object[] { onPasteHandler, xml, mimeType };
    // The call returns a Future; get below blocks until the script's result arrives, and that
    // result is cast to a String of XML.
    Future future = editor.getJavaScriptManager().call(editor.getJSObjectName() + ".callEventHandler", args);
    try
      {
      xml = (String) future.get();
      XMLLoader xl = new XMLLoader();
      // The returned markup is loaded in XHTML mode and then processed into a new DOM.
      xl.setXHTML(true);
      XMLSource xmlSource = xl.load(new InputSource(new StringReader(xml)));
      XMLProcessor xp = new XMLProcessor();
      try
        {      
        document = xp.process(xmlSource).getDocument();        
        }
      catch(IOException e)
        {
        e.printStackTrace();
        }
      catch(SAXException e)
        {
        e.printStackTrace();
        }
      catch(TransformerException e)
        {
        e.printStackTrace();
        }  
      }
    catch(InterruptedException e)
      {
      e.printStackTrace();
      }
    catch(ExecutionException e)
      {
      e.printStackTrace();
      }
    catch(IOException e)
      {
      e.printStackTrace();
      }
    // If any step threw one of the caught exceptions, its stack trace was printed and document
    // still holds the input, so the paste is imported without the script's changes.
    return document;
    }
  }
