package com.t4l.io;

import com.t4l.xml.PlistParser;

/**
 * A Plist parser that only supports the keys used in an iPhoto plist file:
 * iPhoto, Application Version, Archive Path, List of Albums, AlbumName,
 * Album Type, KeyList, Master Image List, Caption, Comment, ImagePath,
 * ThumbPath and Master, plus keys starting with a digit.
 */
class IPhotoPlistParser extends PlistParser {
    /**
     * Accepts a key that exactly matches one of the listed names, comparing case. A key whose
     * first character is a digit is also accepted.
     */
    protected boolean supportsKey(String key) {

        char[] s =key.toCharArray();
        char[][] c = getSupportedArray();
        boolean wordMatch;
        for (int i=0; i<c.length; i++) {
            if (s.length == c[i].length) {
                wordMatch = true;
                for (int j=0; j<c[i].length; j++) {
                    if (s[j] != c[i][j]) {
                        wordMatch = false;
                        break;
                    }
                }
                if (wordMatch) {
                    return true;
                }
            }
        }
        // Only the first character is examined: a digit returns true and anything else returns
        // false. An empty key also returns false.
        boolean isNumber;
        for (int i=0; i<s.length; i++) {
            isNumber = true;
            if (Character.isDigit(s[i]) == false) {
                isNumber = false;
                break;
            }
            if (isNumber) {
                return true;
            }
        }

        return false;
    }

    private static char[][] supportedArray = null;

    /**
     * The static array is built once on first use and shared by all instances.
     */
    private char[][] getSupportedArray() {
        if (supportedArray != null) {
            return supportedArray;
        }

        int ctr = 0;
        // The size 13 must equal the number of names added below, or ctr will run past the end of
        // the array.
        supportedArray = new char[13][];

        //--iPhoto
        supportedArray[ctr++]="iPhoto".toCharArray();
        //--Application Version
        supportedArray[ctr++]="Application Version".toCharArray();
        //--Archive Path
        supportedArray[ctr++]="Archive Path".toCharArray();
        //--List of Albums
        supportedArray[ctr++]="List of Albums".toCharArray();
        //--AlbumName
        supportedArray[ctr++]="AlbumName".toCharArray();
        //--Album Type
        supportedArray[ctr++]="Album Type".toCharArray();
        //--KeyList
        supportedArray[ctr++]="KeyList".toCharArray();
        //--Master Image List
        supportedArray[ctr++]="Master Image List".toCharArray();
        //--Caption
        supportedArray[ctr++]="Caption".toCharArray();
        //--Comment
        supportedArray[ctr++]="Comment".toCharArray();
        //--ImagePath
        supportedArray[ctr++]="ImagePath".toCharArray();
        //--ThumbPath
        supportedArray[ctr++]="ThumbPath".toCharArray();
        //--Master
        supportedArray[ctr++]="Master".toCharArray();


        return supportedArray;

    }
}
