/*
 * Builds a Swing tree over a WebDAV collection on demand and loads image thumbnails for its file
 * nodes in the background. Children are fetched on the first call that needs them (children,
 * getChildCount, getChildAt, getIndex, insert), then sorted and filtered by the MIME types in the
 * credentials. They stay cached until setLoaded(false) forces a reload. getImage returns a cached
 * or pooled image at once, or starts a thread that hands ThumbnailLoader tasks to a shared
 * four-thread pool whose priority queue runs smaller files first. A finished loader reports
 * through setThumbnail, which calls the selection listener's valueChanged(null) so the view can
 * ask for the image again.
 */
package com.dallator.eong.repository;

import com.dallator.util.ResourceToolkit;
import com.dallator.xml.core.view.css.image.ImagePool;
import com.dallator.xml.core.view.css.image.JavaImg;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import org.apache.webdav.lib.WebdavResource;

class WebdavResourceNode
		extends DefaultMutableTreeNode implements ResourcePathNode {

	/**
	 * Shared by every node and created on the first thumbnail request; its PriorityBlockingQueue
	 * orders waiting loaders through ThumbnailLoader.compareTo.
	 */
	public static ThreadPoolExecutor THUMBNAIL_EXECUTOR = null;

	/**
	 * Held while checking and queueing thumbnail work, so two threads cannot both see a null
	 * executor and create two pools, or queue the same node twice.
	 */
	public static Object LOAD_LOCK = new Object();

	protected UploadItem source;
	protected WebdavResource resource;
	protected String sourceKey;
	/**
	 * Becomes true once loadChildren has run, even when the listing failed; later lookups then
	 * keep whatever children it left.
	 */
	protected boolean loaded = false;
	protected WebdavAuthenticator context = null;
	/**
	 * Soft, so the decoded thumbnail can be dropped under memory pressure; getImage and the loader
	 * treat a cleared reference as not loaded.
	 */
	protected SoftReference<Image> thumbnailRef = null;
	protected TreeSelectionListener selectionListener = null;
	protected ImagePool imagePool = null;
	/**
	 * Receives the loader's error flag through setThumbnail, so true means the last load failed
	 * and getImage returns null without retrying; a success leaves it false with the image in
	 * thumbnailRef.
	 */
	protected boolean imageLoaded = false;
	/**
	 * True from queueing until setThumbnail runs; it stops getImage and loadThumbnailAsync from
	 * queueing the same node again.
	 */
	protected boolean imageQueued = false;
	/**
	 * Per-node lock that serialises ThumbnailLoader runs for this node.
	 */
	protected Object loadLock = new Object();
	/**
	 * Slots hold size in KB, width and height; -1 marks a value not yet known.
	 */
	protected int[] imageSize = null;
	/**
	 * Only read on the tree root: when the root has it set, no node in that tree loads thumbnails.
	 */
	protected boolean excluded = false;

	public WebdavResourceNode(String s, WebdavResource resource, TreeSelectionListener listener, WebdavAuthenticator webdavAuthenticator, ImagePool imagePool) {
		this(s, resource, null, listener, webdavAuthenticator, imagePool);
	}

	public WebdavResourceNode(final String source, final WebdavResource webdavResource, final UploadItem imageSource, final TreeSelectionListener selectionListener, final WebdavAuthenticator webdavAuthenticator, ImagePool imagePool) {
		this.source = imageSource;
		this.resource = webdavResource;
		this.sourceKey = source;
		this.selectionListener = selectionListener;
		this.imagePool = imagePool;

		// A node built for an upload item is labelled with the URL-decoded text after the last '/'
		// of its source URL; other nodes use the resource's display name.
		if(null != imageSource) {
			String key = imageSource.getSourceUrl().toString();
			userObject = RepositoryManager.urlDecode(key
					.substring(key.lastIndexOf("/") + 1));

		}
		else {
			userObject = webdavResource.getDisplayName();
		}
		context = webdavAuthenticator;
		imageSize = new int[3];
		imageSize[0] = -1;
		imageSize[1] = -1;
		imageSize[2] = -1;
	}

	@Override
	public Enumeration children() {
		// Leaves answer with an empty enumeration without contacting the server; collections fetch
		// their listing on first access.
		if(isLeaf()) {
			return EMPTY_ENUMERATION;
		}

		if(children == null) {
			loadChildren();
		}

		return super.children();
	}

	@Override
	public boolean getAllowsChildren() {
		// Always true, so insert never rejects a child on this node.
		return true;
	}

	public void addChildNode(MutableTreeNode newChild) {
		// Appends straight to the vector without lazy loading or setParent, so the children vector
		// must already exist and the caller sets the child's parent.
		children.addElement(newChild);
	}

	@Override
	public void remove(int index) {
		// Goes through getChildAt so the listing is loaded before the index is used.
		MutableTreeNode child = (MutableTreeNode) getChildAt(index);
		children.removeElementAt(index);
		child.setParent(null);
	}

	@Override
	public javax.swing.tree.TreeNode getChildAt(int index) {
		if(children == null) {
			loadChildren();
		}


		return children.elementAt(index);
	}

	@Override
	public boolean isLeaf() {
		// Derived only from the WebDAV collection flag, so an empty folder is still a non-leaf.
		return !resource.isCollection();
	}

	@Override
	public int getChildCount() {
		if(isLeaf()) {
			return 0;
		}

		if(children == null) {
			loadChildren();
		}
		return children.size();
	}

	@Override
	public int getIndex(javax.swing.tree.TreeNode aChild) {
		if(children == null) {
			loadChildren();
		}

		return children.indexOf(aChild);
	}

	@Override
	public Object getUserObject() {
		return userObject;
	}

	@Override
	public void setUserObject(Object object) {
		Object oldName = userObject;
		userObject = object;
		// Upload-item nodes only change their label; no resource is renamed.
		if(null != source) {
			return;
		}
	    // Example: /dav/docs/a.txt becomes /dav/docs/a.txt/, tmp is /dav/docs/a.txt, the parent is
	    // /dav/docs/, and renaming to b.txt sets /dav/docs/b.txt.
	    String path = resource.getPath();
	    if(!path.endsWith("/")) {
	      path = path + "/";
	    }

	    String tmp = path.substring(0, path.lastIndexOf("/"));

	    path = tmp.substring(0, tmp.lastIndexOf("/") + 1);

	    // build the full resource path
	    path = path + object;

	    // point the resource at the new path
	    try {
	    	resource.setPath(path);
	    }
	    catch(Exception e) {
	    	// On failure the label reverts so it keeps matching the resource path.
	    	userObject = oldName;
	    	e.printStackTrace();
	    }

	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
		// Passing false reloads at once, clearing and refilling the existing vector; passing true
		// only marks the node as loaded.
		if(!this.loaded) {
			loadChildren();
		}
	}

	/**
	 * Synchronized on the node so two callers cannot fill the vector at the same time.
	 */
	private synchronized void loadChildren() {
		if(this.loaded) {
			return;
		}

		if(children == null) {
			children = new Vector<TreeNode>();
		}
		else {
			children.clear();
		}

		try {
			boolean debug = false;
			Hashtable usrPass = null;
			if(context != null) {
				usrPass = context.getCredentials(sourceKey);
				debug = Boolean.TRUE.equals(usrPass.get("debug"));
			}
			if(debug && context != null) {
				context.getEditor().getLogger().info("Retrieving resources for: " + toString());
			}

			WebdavResource r;
			Enumeration enum2 = resource.getChildResources().getResources();
			ArrayList childNodes = new ArrayList();
			while(enum2.hasMoreElements()) {
				childNodes.add(enum2.nextElement());
			}

			// Sorted before filtering, so the kept children appear in the comparator's order.
			Collections.sort(childNodes, WebdavAuthenticator.resourceComparator());
			List limitingMimeTypes = null;
			if(usrPass != null) {
			  limitingMimeTypes = (List) usrPass.get("mimetype");
			}

			if(debug && context != null) {
				context.getEditor().getLogger().info(childNodes.size() + " resources available in: " + toString());
			}

			for(int i = 0; i < childNodes.size(); i++) {
				r = (WebdavResource) childNodes.get(i);

				// Collections are always kept; files are kept when no mimetype list is configured
				// or their content type is in it.
				if(r.isCollection() || null == limitingMimeTypes ||
						limitingMimeTypes.contains(r.getGetContentType())) {
					WebdavResourceNode createdChild = createChild(sourceKey, r, selectionListener, context, imagePool);
					createdChild.setParent(this);
					children.addElement(createdChild);
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		// Set after the catch, so a failed listing is not retried until setLoaded(false).
		loaded = true;
	}

	public WebdavResource getResource() {
		return resource;
	}

	@Override
	public String getPath2() {
		return resource.getPath();
	}

	@Override
	public String getName() {
		String name = getResource().getResourceType().getOwningURL();
		if(name.endsWith("/")) {
			name = name.substring(0, name.lastIndexOf("/"));
		}
		return name.substring(name.lastIndexOf("/") + 1);
	}

	@Override
	public StringBuffer buildPath(int parentLevels) {
		WebdavResourceNode parent;
		StringBuffer path;
		// Recurses through at most parentLevels ancestors: a.txt inside docs gives docs/a.txt with
		// parentLevels 1 and just a.txt with 0. Collections get a trailing slash, and the parent
		// must be a WebdavResourceNode.
		if(0 < parentLevels &&
				null != (parent = (WebdavResourceNode) getParent())) {
			path = parent.buildPath(--parentLevels);
		}
		else {
			path = new StringBuffer();
		}

		path.append(getName());
		if(!isLeaf()) {
			path.append('/');
		}

		return path;
	}

	public WebdavResourceNode createChild(String source, WebdavResource resource, TreeSelectionListener selectionListener, WebdavAuthenticator context, ImagePool imagePool) {
		// Used by loadChildren for every child, so a subclass can override it to build its own
		// node type.
		return new WebdavResourceNode(source, resource, selectionListener, context, imagePool);
	}

	@Override
	public void insert(MutableTreeNode newChild, int childIndex) {
		if(children == null) {
			loadChildren();
		}

		super.insert(newChild, childIndex);
	}

	public void setThumbnail(boolean imageG, int[] size, SoftReference<Image> thumb) {
		// Clears imageQueued so a later getImage may queue again, then notifies the listener with
		// a null event so the view re-reads the image.
		this.imageLoaded = imageG;
		this.imageSize = size;
		this.thumbnailRef = thumb;
		this.imageQueued = false;
		if(this.selectionListener != null) {
			this.selectionListener.valueChanged(null);
		}
	}

	public int getSizeKb() {
		// Fetched lazily through a separate WebdavResource; a result of 0 (content under 512
		// bytes) keeps this check true, so the next call fetches again. On failure the stored
		// value, -1 at first, is returned.
		if(imageSize[0] < 1) {
			WebdavResource sizeResource = null;
			try {
				sizeResource = new WebdavResource(resource.getHttpURL(), true);
				int kb = Math.round(sizeResource.getGetContentLength() / 1024f);
				imageSize[0] = kb;
			}
			catch(Exception e) {
				return imageSize[0];
			}
			finally {
				if(sizeResource != null) {
					try {
						sizeResource.close();
					}
					catch(Exception e) {
					}
				}
			}
		}
		return imageSize[0];
	}

	public Image getImage() {
		// Returns null while a load is queued, after a failed load, or when the root is excluded.
		if(imageLoaded || imageQueued || (getRoot() instanceof WebdavResourceNode && ((WebdavResourceNode) getRoot()).excluded)) {
			return null;
		}

		Image image = null;
		if(thumbnailRef != null) {
			image = thumbnailRef.get();
		}

		// Tries the image pool with the source URL for upload items, else the resource URL; any
		// pool error is ignored and the background load takes over.
		if(image == null && this.imagePool != null) {
			try {
				String url = null;
				if(null != source) {
					url = source.getSourceUrl().toString();
				}
				else {
					url = resource.getHttpURL().toString();
				}
				image = ((JavaImg) this.imagePool.getImage(new java.net.URL(url)).getInternalImage()).getJavaImage();
				if(image != null) {
					thumbnailRef = new SoftReference(image);
					imageSize[1] = image.getWidth(null);
					imageSize[2] = image.getHeight(null);
				}
			}
			catch(Exception e) {
			}
		}

		if(image != null) {
			return image;
		}

		// The caller gets null now and is notified through the selection listener when the loader
		// finishes.
		loadThumbnailAsync();
		return null;
	}

	public int[] getImageSize() {
		return imageSize;
	}

	private void loadThumbnailAsync() {

		// Only files are loaded, and only when a listener exists to receive the result.
		if(!isLeaf() || imageLoaded || imageQueued || selectionListener == null ||
			(thumbnailRef != null && thumbnailRef.get() != null) || (getRoot() instanceof WebdavResourceNode && ((WebdavResourceNode) getRoot()).excluded)) {
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {

				synchronized (WebdavResourceNode.LOAD_LOCK) {
					// Rechecked under LOAD_LOCK because the state may have changed between the
					// check above and this thread getting the lock.
					if(!isLeaf() || imageLoaded || imageQueued || selectionListener == null ||
							(thumbnailRef != null && thumbnailRef.get() != null) || (getRoot() instanceof WebdavResourceNode && ((WebdavResourceNode) getRoot()).excluded)) {
						return;
					}

					try {
						if(THUMBNAIL_EXECUTOR != null) {
							imageQueued = true;
							THUMBNAIL_EXECUTOR.execute(new ThumbnailLoader(WebdavResourceNode.this));
						}
						else {
							// The first request creates four fixed threads with no idle timeout
							// and queues every leaf directly under the root, not just this node;
							// once all four threads are busy, smaller files run first.
							THUMBNAIL_EXECUTOR = new ThreadPoolExecutor(4, 4, 0,
									TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>());
							WebdavResourceNode root = (WebdavResourceNode) getRoot();
							WebdavResourceNode child;
						    for (int i=0; i<root.getChildCount(); i++) {
						    	child = (WebdavResourceNode) root.getChildAt(i);
						    	if(child.isLeaf()) {
									child.imageQueued = true;
						    		THUMBNAIL_EXECUTOR.execute(new ThumbnailLoader(child));
						    	}
						    }
						}
					}
					catch(Exception e) {
					}

				}
			}
		}).start();
	}

	/**
	 * Comparable so the executor's PriorityBlockingQueue can order tasks by file size.
	 */
	public static class ThumbnailLoader implements Runnable, Comparable<ThumbnailLoader> {

		private WebdavResourceNode node = null;

		public ThumbnailLoader(WebdavResourceNode node) {
			this.node = node;
		}

		@Override
		public void run() {
			synchronized(node.loadLock) {
				if(node.imageLoaded || (node.getRoot() instanceof WebdavResourceNode && ((WebdavResourceNode) node.getRoot()).excluded) || (node.thumbnailRef != null && node.thumbnailRef.get() != null)) {
					return;
				}

				boolean error = true;
				int[] size = { -1, -1, -1};
				Image image = null;
				SoftReference thumb = null;
				WebdavResource dataResource = null;
				try {
					dataResource = new WebdavResource(node.getResource().getHttpURL(), true);
					byte[] data = ResourceToolkit.getContent(dataResource.getMethodData());
					// For example, 1536 bytes gives Math.round(1.5) = 2 KB.
					size[0] = Math.round(data.length / 1024f);
					image = Toolkit.getDefaultToolkit().createImage(data);
					Toolkit.getDefaultToolkit().prepareImage(image, -1, -1, null);
					// Waits until the image is fully decoded, so width and height are real values
					// instead of -1.
					MediaTracker tracker = new MediaTracker(new Component() {});
					tracker.addImage(image, 1);
					tracker.waitForAll();
					if(image != null) {
						size[1] = image.getWidth(null);
						size[2] = image.getHeight(null);
						// Only a positive width and height counts as success; anything else leaves
						// error true.
						if(image.getWidth(null) > 0 && image.getHeight(null) > 0) {
							thumb = new SoftReference<Image>(image);
							error = false;
						}
					}
				}
				catch(Exception e) {
				}
				finally {
					if(dataResource != null) {
						try {
							dataResource.close();
						}
						catch(Exception e) {
						}
					}
				}
				// Rechecked so a thumbnail set in the meantime, for example by getImage from the
				// image pool, is not overwritten.
				if(!node.imageLoaded && !(node.getRoot() instanceof WebdavResourceNode && ((WebdavResourceNode) node.getRoot()).excluded) && (node.thumbnailRef == null || node.thumbnailRef.get() == null)) {
					node.setThumbnail(error, size, thumb);
				}
			}
		}

		@Override
		public int compareTo(ThumbnailLoader o) {
			if(node == o.node) {
				return 0;
			}
			// Ascending by size in KB, so smaller files leave the queue first; getSizeKb may make
			// a server request the first time each node is compared.
			return node.getSizeKb() - o.node.getSizeKb();
		}
	}
}
