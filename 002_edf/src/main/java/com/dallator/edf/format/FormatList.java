/*
 * Keeps a list of Format objects whose value text follows the edited elements. For each format,
 * the provider is asked for every element's format; the shared result, or the descriptor's
 * undefined format when elements differ, supplies the text. A listener on the element list and
 * each setter that swaps a collaborator trigger refreshFormats. That refresh is skipped while an
 * update manager reports updates disabled.
 */
package com.dallator.edf.format;

import com.dallator.edf.editop.ElementList;
import com.dallator.util.SystemToolkit;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Instances of this class refer to all edited contents and to a set of Format objects
 * and update the latter based on the former (and other support objects like
 * FormatProvider or FormatUpdateManager).
 */
public final class FormatList
{
  /**
   * Tied to the current element list; setElementList moves or drops it whenever the list changes.
   */
  private ElementList elementList;
  private ElementListListener elementListListener;
  private FormatUpdateManager formatUpdateManager;
  private FormatProvider formatProvider;
  private ArrayList<Format> formats;

  public void setElementList(ElementList elementList)
  {
    if (elementList != this.elementList)
    {
      // Detaching from the old list first keeps its later events from refreshing this object.
      if (this.elementList != null)
      {
        this.elementList.removeListDataListener(elementListListener);
        elementListListener = null;
      }

      this.elementList = elementList;

      if (this.elementList != null)
      {
        elementListListener = new ElementListListener();
        this.elementList.addListDataListener(elementListListener);
      }

      refreshFormats();
    }
  }

  public ElementList getElementList()
  {
    return elementList;
  }

  public void setFormatUpdateManager(FormatUpdateManager formatUpdateManager)
  {
    if (formatUpdateManager != this.formatUpdateManager)
    {
      this.formatUpdateManager = formatUpdateManager;
      refreshFormats();
    }
  }

  public FormatUpdateManager getFormatUpdateManager()
  {
    return formatUpdateManager;
  }

  public void setFormatProvider(FormatProvider formatProvider)
  {
    if (formatProvider != this.formatProvider)
    {
      this.formatProvider = formatProvider;
      refreshFormats();
    }
  }

  public FormatProvider getFormatProvider()
  {
    return this.formatProvider;
  }

  /**
   * The new format gets its value text at once, without consulting the update manager.
   */
  public void addFormat(Format format)
  {
    if (format != null)
    {
      if (formats == null)
      {
        formats = new ArrayList<Format>();
      }

      formats.add(format);
      updateValueText(format);
    }
  }

  /**
   * Only removes the entry; no value text is recomputed.
   */
  public void removeFormat(Format format)
  {
    if ( (format != null) && (formats != null))
    {
      SystemToolkit.removeObject(formats, format);
    }
  }

  public int getFormatCount()
  {
    if (formats != null)
    {
      return formats.size();
    }

    return 0;
  }

  public Format getFormat(int index)
  {
    if ( (index >= 0) && (formats != null) && (index < formats.size()))
    {
      return formats.get(index);
    }

    return null;
  }

  /**
   * Recomputes every value text unless a manager exists and has updates disabled; with no manager
   * it always runs.
   */
  void refreshFormats()
  {
    if ( (formatUpdateManager == null) || formatUpdateManager.isUpdateEnabled())
    {
      if (formats != null)
      {
        int formatCount = formats.size();

        for (int cn = 0; cn < formatCount; cn++)
        {
          updateValueText(formats.get(cn));
        }
      }
    }
  }

  /**
   * Sets null text when there is no element list, no element, no provider, or the first element
   * has no format for the descriptor.
   */
  private void updateValueText(Format format)
  {
    Format validFormat = getFormat(elementList, format.getFormatDescriptor());
    format.setValueText( (validFormat != null) ?
                                 validFormat.getValueText() :
                                 null);
  }

  /**
   * Marks every format with the fixed text "[Default]" without looking at the elements.
   */
  public void resetFormatList()
  {
    if (formats != null)
    {
      int formatCount = formats.size();

      for (int i = 0; i < formatCount; i++)
      {
        Format theFormat = formats.get(i);
        theFormat.setValueText("[Default]");
      }
    }
  }

  /**
   * Compares every element's format with the first one's; any mismatch returns the descriptor's
   * undefined format, so formats A, A, B yield undefined while A, A, A yield A. Returns null for a
   * null or empty list.
   */
  public Format getFormat(List elements, FormatDescriptor formatDescriptor)
  {
    if ( (elements != null) && (formatDescriptor != null))
    {
      int objectCount = elements.size();

      if (objectCount > 0)
      {
        Format validFormat = formatProvider.getFormat(elements.get(0), formatDescriptor);
        Format compareFormat;

        for (int cn = 1; cn < objectCount; cn++)
        {
          compareFormat = formatProvider.getFormat(elements.get(cn), formatDescriptor);

          if (!compareFormat.equals(validFormat))
          {
            return formatDescriptor.getUndefinedFormat();
          }
        }

        return validFormat;
      }
    }

    return null;
  }

  /**
   * Same comparison over an ElementList, but returns null when the provider is missing or the
   * first element has no format, without examining the rest.
   */
  public Format getFormat(ElementList objects, FormatDescriptor formatDescriptor)
  {
    if ( (objects != null) && (formatDescriptor != null) && (formatProvider != null))
    {
      int objectCount = objects.getSize();

      if (objectCount > 0)
      {
        Format validFormat = formatProvider.getFormat(objects.getElementAt(0), formatDescriptor);

        if (validFormat != null)
        {
          Format compareFormat;

          for (int cn = 1; cn < objectCount; cn++)
          {
            compareFormat = formatProvider.getFormat(objects.getElementAt(cn), formatDescriptor);

            if (!validFormat.equals(compareFormat))
            {
              return formatDescriptor.getUndefinedFormat();
            }
          }

          return validFormat;
        }
      }
    }

    return null;
  }

  /**
   * Static form of the ElementList comparison for callers that supply their own provider.
   */
  public static Format getFormat(ElementList elements, FormatDescriptor formatDescriptor,
                                 FormatProvider formatProvider)
  {
    if ( (elements != null) && (formatDescriptor != null) && (formatProvider != null))
    {
      int elementCount = elements.getSize();

      if (elementCount > 0)
      {
        Format validFormat = formatProvider.getFormat(elements.getElementAt(0),
            formatDescriptor);

        if (validFormat != null)
        {
          Format compareFormat;

          for (int cn = 1; cn < elementCount; cn++)
          {
            compareFormat = formatProvider.getFormat(elements.getElementAt(cn),
                formatDescriptor);

            if (!validFormat.equals(compareFormat))
            {
              return formatDescriptor.getUndefinedFormat();
            }
          }

          return validFormat;
        }
      }
    }

    return null;
  }

  final class ElementListListener
      implements ListDataListener
  {
    ElementListListener()
    {}

    /**
     * Every kind of element change recomputes all formats, since one changed element can turn a
     * shared format into an undefined one.
     */
    public void contentsChanged(ListDataEvent e)
    {
      refreshFormats();
    }

    public void intervalAdded(ListDataEvent e)
    {
      refreshFormats();
    }

    public void intervalRemoved(ListDataEvent e)
    {
      refreshFormats();
    }
  }
}
