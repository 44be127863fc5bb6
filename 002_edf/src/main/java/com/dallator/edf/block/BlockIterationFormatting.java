/*
 * Steps the block format of each block in a collection to the next value given by a
 * FormatIterator. For each Block it reads the block's current value for the configured format,
 * asks the iterator for the following value, and applies that value with one BlockFormatting that
 * is reused for all blocks. Nothing happens unless the collection, the format and the iterator are
 * all set.
 */
package com.dallator.edf.block;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatIterator;

import java.util.Collection;
import java.util.Iterator;

public class BlockIterationFormatting extends EditOperation {

	private Collection blockCollection;
	private Format format;
	private FormatIterator formatIterator;

	public BlockIterationFormatting(XMLEditorKit anEditorKit) {
		super(anEditorKit, "Block Iteration Formatting");
		}

	public void setBlockCollection(Collection aBlockCollection) {
		this.blockCollection = aBlockCollection;
		}

	public void setFormat(Format aFormat) {
		this.format = aFormat;
		}

	public void setFormatIterator(FormatIterator aFormatIterator) {
		this.formatIterator = aFormatIterator;
		}

	public void performEditOperation() {
		if ((this.blockCollection != null) && (this.format != null) && (this.formatIterator != null)) {
			XMLEditorKit editorKit = getEditorKit();
			BlockFormatting blockFormatting = new BlockFormatting(editorKit);
			// The reused BlockFormatting shares this operation's boundary-container list and
			// read-only setting.
			blockFormatting.setBoundaryContainerList(getBoundaryContainerList());
			blockFormatting.setIgnoreReadOnly(getIgnoreReadOnly());

			Iterator blockIterator = this.blockCollection.iterator();
			while (blockIterator.hasNext()) {
				Object object = blockIterator.next();
				// Entries that are not Blocks are skipped.
				if (object instanceof Block) {
					Block block = (Block)object;
					Format blockFormat = editorKit.getFormatForBlock(block, this.format);
					Format nextFormat = this.formatIterator.next(blockFormat);
					// A null from the iterator leaves that block unchanged and moves on to the
					// next one.
					if (nextFormat != null) {
						blockFormatting.setBlock(block);
						blockFormatting.setFormat(nextFormat);
						blockFormatting.performEditOperation();
						}
					}
				}
			}
		}

	}
