/*
 * Orders library labels. Two LibraryFileLabels are ordered by their objects' weights, lowest
 * first, with ties broken by name; anything else is ordered by its displayed text or name. Name
 * comparisons use NaturalStringComparator with case sensitivity turned off.
 */
package com.t4l.swing.library;

import com.t4l.io.NaturalStringComparator;

import javax.swing.JLabel;

/**
 * LibraryFileLabelComparator
 *
 */

public class LibraryFileLabelComparator extends NaturalStringComparator {


    /*** Constructors ***/

    public LibraryFileLabelComparator() {
        setCaseSensitive(false);
    }

    /*** Public Methods ***/


    public int compare(Object obj1, Object obj2) {
        if (obj1 instanceof LibraryFileLabel && obj2 instanceof LibraryFileLabel) {
            LibraryObject o1 = ((LibraryFileLabel) obj1).getLibraryObject();
            LibraryObject o2 = ((LibraryFileLabel) obj2).getLibraryObject();
            // do either or both of the items have a designated weight???
            int w1 = o1.getWeight();
            int w2 = o2.getWeight();
            // unweighted items sort after weighted ones
            if (w1 == -1) {
                // -1 becomes the largest int, so weights 5 and -1 compare as 5 against MAX_VALUE
                // and give a negative result.
                w1 = Integer.MAX_VALUE;
            }
            if (w2 == -1) {
                w2 = Integer.MAX_VALUE;
            }
            if (w1 == w2) {
                // Equal weights, including two unweighted items, fall back to name order.
                return super.compare(o1.getName(), o2.getName());
            }
            else {
                return w1 - w2;
            }
        }
        else { // default "By Name" comparison based on text displayed...
            // For mixed or non-label inputs, a JLabel is reduced to its text, a LibraryObject to
            // its name, and anything else is compared by its toString.
            if (obj1 instanceof JLabel) {
                obj1 = ((JLabel) obj1).getText();
            }

            if (obj2 instanceof JLabel) {
                obj2 = ((JLabel) obj2).getText();
            }

            if (obj1 instanceof LibraryObject) {
                obj1 = ((LibraryObject) obj1).getName();
            }
            if (obj2 instanceof LibraryObject) {
                obj2 = ((LibraryObject) obj2).getName();
            }

            return super.compare(obj1.toString(), obj2.toString());
        }
    }

}
