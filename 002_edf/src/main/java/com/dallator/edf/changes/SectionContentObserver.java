package com.dallator.edf.changes;

import com.dallator.util.ListenerList;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.RangeDescriptor;
import com.dallator.util.dom.RangeRelation;
import com.dallator.util.dom.Section;
import com.dallator.util.dom.SectionHandler;
import com.dallator.util.dom.SectionList;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.SequenceListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
A simple class that observes a section list within
one document and notifies about changed sections
that overlap with the section list's content.
<p>
It requires the section list's document to be a
<code>PSVIDocumentImplExt</code> and listens to the
sequence events of that document. Changes reported
during a sequence are collected and fired as one
combined section change event when the sequence ends.
</p>
*/
final class SectionContentObserver
{
   // Relation used when searching sections affected by a change
   static final RangeRelation contentRelation = new RangeRelation(RangeRelation.AT_START, RangeRelation.AT_END, 0, 0);

   // Listeners to fire events to
   ListenerList listeners;

   // Changes reported recently
   SectionChangeEvent pendingEvent;

   // Internal: Section list we are observing
   SectionList sectionList;

   // True while a document sequence is running
   boolean inSequence;
   private PSVIDocumentImplExt document;

   // Listener installed at the section list, listener installed
   // at the document and sequence listener we install at the
   // document to detect sequence blocks.
   private DocumentListener documentListener;
   private DOMListener domListener;
   private DocumentSequenceListener sequenceListener;

   // Handler used to fire events to the listeners
   static final SectionChangeHandler changeHandler = new SectionChangeHandler();

   /**
   Creates an empty not-initialized section content observer
   without any listeners until now.
   */
   public SectionContentObserver()
   {
      super();
   }

   /**
   Sets the section list to observe (can be null).
   */
   public void setSectionList(SectionList sectionList)
   {
      if (sectionList != this.sectionList)
      {
         if (this.sectionList != null)
         {
            // Remove document listener
            this.sectionList.removePropertyChangeListener("document", documentListener);
            // The old listener is dropped along with the old list; a fresh one is created for the
            // new list.
            this.documentListener = null;
         }
         this.sectionList = sectionList;
         if (this.sectionList != null)
         {
            // Bind to document property
            this.documentListener = new DocumentListener();
            this.sectionList.addPropertyChangeListener("document", documentListener);
         }
         // Bind to document (always!)
         updateDocument();
      }
   }

   /**
   Returns the observed section list or null.
   */
   public SectionList getSectionList()
   {
      return sectionList;
   }

   /**
   Internal: Retrieves section list document and
   replaces its listener.
   */
   void updateDocument()
   {
      Document doc = null;
      if (this.sectionList != null)
      {
         doc = sectionList.getDocument();
      }
      // Documents of any other type, or no document, leave the observer unbound.
      if (doc instanceof PSVIDocumentImplExt)
      {
         bindDocument((PSVIDocumentImplExt)doc);
      }
      else
      {
         bindDocument(null);
      }
   }

   /**
   Internal: Binds observer to given document.
   */
   private void bindDocument(PSVIDocumentImplExt document)
   {
      // Rebinding to the same document is a no-op, so updateDocument may run on every document
      // property change without adding the listeners twice.
      if (document != this.document)
      {
         if (this.document != null)
         {
             // Remove listeners
             ((EventTarget)this.document).removeEventListener(
                "DOMNodeInserted",domListener,true);
             ((EventTarget)this.document).removeEventListener(
                "DOMNodeRemoved",domListener,true);
             ((EventTarget)this.document).removeEventListener(
                "DOMCharacterDataModified",domListener,true);
             domListener = null;
             // The sequence listener is removed together with the DOM listeners, so an old
             // document can no longer toggle inSequence for this observer.
             this.document.getSequenceManager().removeSequenceListener(sequenceListener);
             sequenceListener = null;
             inSequence = false;
             pendingEvent = null;
         }
         this.document = document;
         if (this.document != null)
         {
            // Install listener
            domListener = new DOMListener();
            ((EventTarget)this.document).addEventListener(
               "DOMNodeInserted",domListener,true);
            ((EventTarget)this.document).addEventListener(
               "DOMNodeRemoved",domListener,true);
            ((EventTarget)this.document).addEventListener(
               "DOMCharacterDataModified",domListener,true);
            // Listening to the sequence too
            sequenceListener = this.new DocumentSequenceListener();
            this.document.getSequenceManager().addSequenceListener(sequenceListener);
         }
      }
   }

//   Adds a change listener to the list of
//   listeners we fire events to.
   public void addSectionChangeListener(SectionChangeListener listener)
   {
      if (listener != null)
      {
         if (listeners == null)
         {
            listeners = new ListenerList();
         }
         listeners.add(listener);
      }
   }

   /**
   Removes a change listener from the list of
   listeners to fire events to.
   */
   public void removeSectionChangeListener(SectionChangeListener listener)
   {
      if ((listener != null) && (listeners != null))
      {
         listeners.remove(listener);
         if (listeners.isEmpty())
         {
            // The list is discarded when it becomes empty, so the null checks before firing skip
            // event creation.
            listeners = null;
         }
      }
   }

   /**
   Internal listener implementation for document changes.
   */
   final class DocumentListener
   implements PropertyChangeListener
   {
      @Override
      public void propertyChange(PropertyChangeEvent evt)
      {
         updateDocument();
      }
   }

   // SectionChangeHandler implementation used to fire
   // events to the listeners.
   final static class SectionChangeHandler
   implements ListenerList.SingleParamHandler
   {
      public void handleEvent(Object listener, Object param)
      {
         ((SectionChangeListener)listener).sectionChange((SectionChangeEvent)param);
      }
   }

   /**
   Internal DOM listener implementation.
   */
   final class DOMListener
   implements EventListener, SectionHandler
   {
      @Override
      public void handleEvent(Event evt)
      {
         try
         {
            // The event target is taken as the changed node; the boundary below starts and ends
            // before it, giving an empty range at the node's position.
            Node node = (Node)evt.getTarget();
            // Construct one node position end-node
            BoundaryContainer cont = new BoundaryContainer();
            cont.setStartBefore(node);
            cont.setEndBefore(node);
            // Search and invoke
            sectionList.iterate(cont,this,false,
               RangeDescriptor.OUTSIDE_MAX,contentRelation);

         }
         catch (Exception ex)
         {
            // Exceptions are printed and swallowed so a failing search or listener never aborts
            // the DOM mutation that triggered it.
            ex.printStackTrace();
            // We swallow the exception.
         }
      }

      // SectionHandler implementation to collect critical sections (callback from iterate)
      public boolean handleSection(Section section)
      {
         // Inside a sequence, matching sections are only collected into one pending event; outside
         // a sequence, each match is fired at once as its own event.
         if (inSequence)
         {
            if (pendingEvent == null)
            {
               pendingEvent = new SectionChangeEvent();
            }
            pendingEvent.addSection(section);
         }
         else
         {
            // Fire events to all listeners
            if (listeners != null)
            {
               listeners.fireEvent(new SectionChangeEvent(section),changeHandler);
            }
         }
         // Returning false from the callback is part of the iterate contract; its effect on
         // continuing the search is decided by SectionList.
         return false;
      }
   }

   /**
   Internal document sequence listener for
   bulk operations. Waits for sequence
   end, checks for section list containment
   and finally notifies listeners of a
   complex change.
   */
   final class DocumentSequenceListener
   implements SequenceListener
   {
      public void sequenceStart()
      {
         try
         {
            // Sequences must not nest on one document, since a single flag and a single pending
            // event cannot track two sequences; the error is caught and printed below.
            if (inSequence)
            {
               // This is already wrong. You cannot start a sequence
               // within a sequence at the same document!
               throw new InternalError("Invalid sequence start");
            }
            inSequence = true;
         }
         catch (Exception ex)
         {
            ex.printStackTrace();
         }
      }

      public void sequenceEnd()
      {
         try
         {
            if (!inSequence)
            {
               // This is already wrong. You cannot end a sequence
               // when you did not start it!
               throw new InternalError("Invalid sequence end");
            }
            // The flag is cleared before firing, so listeners that change the document get
            // immediate per-section events rather than feeding the pending event.
            inSequence = false;
            // Check for valid event
            if (pendingEvent != null)
            {
               // Reset pending event
               SectionChangeEvent e = pendingEvent;
               // The pending event is detached before firing, so changes made by listeners start a
               // fresh event and are not merged into this one.
               pendingEvent = null;
               // We still need a listener, and this list
               // must overlap the given section list
               if ((listeners != null) && (e.removeUnlisted(sectionList)))
               {
                  // Fire overall event!
                  listeners.fireEvent(e,changeHandler);
               }
            }
         }
         catch (Exception ex)
         {
            ex.printStackTrace();
         }
      }
   }
}
