package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.swing.SortedListModel;

import java.util.Comparator;

/**
 * An entry shown in the library panel, which may be a container holding further entries.
 */
public interface LibraryObject
{
	String getName();

	/**
	 * If this library object is actually a file, this method will return true
	 * if that file is missing, otherwise false
	 * 
	 * @return boolean true or false
	 */
	boolean isMissing();

	boolean isContainer();

	/**
	 * Both listing calls take the model being filled and a request that can cancel the work.
	 */
	LibraryObject[] listChildren(SortedListModel listModel, Cancellable currentRequest);

	/**
	 * The list renderer shows this as an item count only when it is zero or more.
	 */
	int getChildCount();

	LibraryObject[] searchChildren(String filterText, SortedListModel list, boolean includeDeadFiles, Cancellable currentRequest);

	Object getObject();

	LibraryObject getParent();

	LibraryFileLabel getLibraryFileLabel();

	Comparator getPreferredComparator();

	int getWeight();

	void setWeight(int i);
}
