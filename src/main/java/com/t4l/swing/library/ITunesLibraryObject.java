/*
 * Presents the track library read through ITunesUtilities as a three-level LibraryObject tree: a
 * root container whose children are playlists, playlist containers whose children are tracks, and
 * leaf tracks backed by a property map. Every listing, count and search queries ITunesUtilities
 * again instead of caching results. Tracks resolve through their "Location" entry to a File or an
 * ExtendedURL. Each node builds its own ITunesLibraryFileLabel, which lays out the icon and the
 * HTML tooltip from the same map. listChildren and searchChildren can stream results into a
 * SortedListModel through LibraryPanel.addToList or return them as an array, and they poll a
 * Cancellable between items.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.OSTricks;
import com.t4l.html.HTMLUtils;
import com.t4l.io.ITunesUtilities;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.SortedListModel;
import com.t4l.util.StringSearch;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.Icon;

public class ITunesLibraryObject implements LibraryObject {

    /*** Instance Variables ***/

    String name;
    /**
     * Playlist or track key passed to ITunesUtilities; null for the root.
     */
    String ID;
    /**
     * Track property map from ITunesUtilities.getTrack, read by keys such as "Name", "Location",
     * "Artist" and "Album"; it stays null for containers, so getInfo returns null for them.
     */
    Map info;

    boolean isContainer = false;

    /**
     * Null only for the root; listChildren, getChildCount and searchChildren test parent == null
     * to decide whether they deal with playlists or tracks.
     */
    ITunesLibraryObject parent;
    LibraryPanel library;
    Comparator defaultComparator;

    /*** Constructors ***/

    public ITunesLibraryObject(LibraryPanel library, String name) {
        // Root constructor: it sets no ID and no parent, so the node lists playlists and getName
        // supplies its fallback name.
        this.library = library;
        this.name = name;
        isContainer = true;
    }

    public ITunesLibraryObject(LibraryPanel library, String ID, ITunesLibraryObject parent) {
        this.library = library;
        this.ID = ID;
        // The display name is looked up from the playlist ID; the non-null parent is what makes
        // listChildren treat this node as a playlist rather than the root.
        name = ITunesUtilities.getPlayListName(ID);
        this.parent = parent;
        isContainer = true;
    }

    public ITunesLibraryObject(LibraryPanel library, String name, String ID, ITunesLibraryObject parent) {
        this.library = library;
        this.parent = parent;
        this.ID = ID;
        // Track constructor: the name argument is not used, because the name comes from the
        // fetched map, and the next line reads that map unchecked.
        info = ITunesUtilities.getTrack(ID);
        this.name = (String) info.get("Name");
        isContainer = false;
    }

    /*** Public Methods ***/

    public String getName() {
        // Fixed fallback used when no name was given or the playlist lookup returned null.
        if (name == null) {
            name = "iTunes";
        }

        return name;
    }

    public boolean isContainer() {
        return isContainer;
    }


    /**
     * Returns null for tracks. At the root it returns one playlist node per ID. For a playlist
     * with a model, each track is pushed into lm as it is built and null is returned; without a
     * model the full array is returned. On cancellation both track paths return null, and the
     * array path drops what it collected.
     */
    public LibraryObject[] listChildren(SortedListModel lm, Cancellable cancellable) {
        if (!isContainer()) {
            return null; // nothing to list...
        }
        if (parent == null) { // list the playlists...
            final String[] playLists = ITunesUtilities.listPlayLists();
            final ITunesLibraryObject[] children = new ITunesLibraryObject[playLists.length];
            for (int i = 0; i < playLists.length; i++) {
                children[i] = new ITunesLibraryObject(library, playLists[i], this);
            }

            return children;
        }
        else {
            final String[] tracks = ITunesUtilities.getPlayListTracks(ID);

            if (lm != null) {
                for (int i = 0; i < tracks.length; i++) {
                    // are we still live???
                    if (cancellable != null && cancellable.isCancelled()) {
                        return null;
                    }
                    // In the streaming path a track that fails to load or to be added is skipped,
                    // so one bad entry does not stop the rest.
                    try {
                        // The track ID is passed as the name, but the track constructor ignores
                        // that argument.
                        ITunesLibraryObject child = new ITunesLibraryObject(library, tracks[i],
                                                                                     tracks[i],
                                                                                     this);
                        library.addToList(lm, child, null);
                    }
                    catch (Throwable t) {
                        // skip
                    }
                }
                return null;
            }
            else {
                final ITunesLibraryObject[] children =
                        new ITunesLibraryObject[tracks.length];
                for (int i = 0; i < tracks.length; i++) {
                    // are we still live???
                    if (cancellable != null && cancellable.isCancelled()) {
                        return null;
                    }
                    ITunesLibraryObject child = new ITunesLibraryObject(library, tracks[i],
                                                                                 tracks[i],
                                                                                 this);
                    children[i] = child;
                }
                return children;
            }
        }
    }

    /**
     * Queries ITunesUtilities on every call; -1 for tracks tells LibraryFileLabel to leave the
     * item count out of its tooltip.
     */
    public int getChildCount() {
        if (!isContainer()) {
            return -1;
        }
        if (parent == null) { // count playlists...
            final String[] playLists = ITunesUtilities.listPlayLists();
            return playLists.length;
        }
        else {
            final String[] tracks = ITunesUtilities.getPlayListTracks(ID);
            return tracks.length;
        }
    }

    public Object getObject() {
        if (isContainer()) {
            return new TrackListFile(this);
        }
        String path = (String) info.get("Location");
        if (path.startsWith("file://localhost")) {
            path = path.substring(16, path.length());
            path = HTMLUtils.decode(path,
                                         true);
            return new File(path);
        }
        else {
            URL url = null;
            try {
                // A location that is not a valid URL leaves url null, and the ExtendedURL is still
                // built around that null.
                url = new URL(path);
            }
            catch (Exception e) {
                // skip...
            }
            return new ExtendedURL(url);
        }
    }

    public LibraryObject getParent() {
        return parent;
    }

    public LibraryFileLabel getLibraryFileLabel() {
        // The node is both the owner and the displayed object, so inside ITunesLibraryFileLabel
        // owner.isContainer() equals lo.isContainer().
        return new ITunesLibraryFileLabel(this, this);

    }

    /*** Inner Classes ***/


    static class ITunesLibraryFileLabel extends LibraryFileLabel {

        private Icon icon;
        ITunesLibraryObject lo;
        final ITunesLibraryObject owner;

        /**
         * Containers get their node name as text and tooltip, plus a folder or playlist icon.
         * Tracks get their "Name" as text, a File or URL target from "Location", and an HTML
         * tooltip of name, artist and album.
         */
        public ITunesLibraryFileLabel(ITunesLibraryObject owner, ITunesLibraryObject lo) {
            super(lo);
            this.owner = owner;

            this.lo = lo;
            if (lo.isContainer()) {
                this.initialize((File) null,
                                null);
                text = lo.getName();
                this.tip = text;

                // The root looks for a directory named "Music Folder" relative to the working
                // directory. If it exists, that directory's own icon is used unscaled; otherwise
                // the generic directory image is shown, scaled except on Windows.
                if (lo.parent == null) { // top of the tree
                    String p = "Music Folder";
                    final File ipf = new File(p);
                    if (ipf.isDirectory()) {
                        setScalingIcon(false);
                        icon = getDefaultIcon(ipf);
                    }
                    else {
                        setScalingIcon(!OSTricks.usingWindows); // never scale on windows, always otherwise
                        icon = getPreviewIcon(getDefaultDirectoryImage());
                    }
                }
                else { // a sub-tree
                    // When the label came from getLibraryFileLabel, owner is lo, so every playlist
                    // takes this branch and shows its own artwork if ITunesUtilities returns one.
                    if (owner.isContainer()) {
                        // this is a playlist to show...
                        setScalingIcon(false);
                        BufferedImage b = ITunesUtilities.getPlaylistIcon(lo.ID);
                        if (b == null) { // fall back to the default directory image
                            b = getDefaultDirectoryImage();
                        }
                        icon = getPreviewIcon(b);
                    }
                    else {
                        setScalingIcon(!OSTricks.usingWindows); // never scale on windows, always otherwise
                        icon = getPreviewIcon(getDefaultDirectoryImage());
                    }
                }
                setIcon(icon);
                // Using the same image as the disabled icon keeps Swing from drawing a greyed
                // variant when the label is disabled.
                setDisabledIcon(icon);

                setText(text);
                setToolTipText(tip);
                iconLoaded = true;
            }
            else {
                this.showText = true;
                final String caption = (String) lo.getInfo().get("Name");
                final String path = (String) lo.getInfo().get("Location");

                final String artist = (String) lo.getInfo().get("Artist");
                final String album = (String) lo.getInfo().get("Album");
                // handle referenced files
                if (path.startsWith("file://localhost")) { // file
                    String f = path.substring(16,
                                              path.length());
                    f = HTMLUtils.decode(f,
                                                true);
                    final File file = new File(f);
                    initialize(file,
                               null);
                    // check for file existence
                    if (!file.exists() || !file.canRead()) {
                        setEnabled(false);
                    }
                }
                else { // url
                    // Non-file locations become an ExtendedURL target; an invalid URL is wrapped
                    // as null.
                    URL u = null;
                    try {
                        u = new URL(path);
                    }
                    catch (Exception e) {
                        // ignore...
                    }
                    initialize((File) null,
                               new ExtendedURL(u));
                }

                text = lo.getName();

                // always show the caption info as the item name
                setText(caption);
                String tip = null;
                final String nl =
                        LibraryPanel.libraryStrings.getString("ITunesLibraryObject.Name");
                final String al = LibraryPanel.libraryStrings.getString(
                        "ITunesLibraryObject.Artist");
                final String rl =
                        LibraryPanel.libraryStrings.getString("ITunesLibraryObject.Album");

                // Tooltip rows depend on which fields exist. Artist and album together give name,
                // artist and album rows, and artist alone gives two rows. Anything else, including
                // an album without an artist, shows only the name. Row labels come from
                // LibraryPanel.libraryStrings.
                if (artist != null && album != null) {
                    tip = new StringBuffer().append(
                            "<html><body  leftmargin=4 topmargin=4 marginwidth=4 marginheight=4>").append(
                            "<b>").append(nl).append(":</b> ")
                        .append(caption)
                        .append("<br>")
                        .append("<b>").append(al).append(":</b> ")
                        .append(artist)
                        .append("<br>")
                        .append("<b>")
                        .append(rl)
                        .append(":</b> ").append(album)
                        .append("</body></html>").toString();
                }
                else if (artist != null) {
                    tip = new StringBuffer().append(
                            "<html><body  leftmargin=4 topmargin=4 marginwidth=4 marginheight=4>").append(
                            "<b>").append(nl).append(":</b> ")
                        .append(caption)
                        .append("<br>")
                        .append("<b>").append(al).append(":</b> ")
                        .append(artist)
                        .append("</body></html>").toString();
                }
                else { // just show the name
                    tip = new StringBuffer().append(
                            "<html><body  leftmargin=4 topmargin=4 marginwidth=4 marginheight=4>").append(
                            "<b>").append(nl).append(
                            ":</b> ").append(caption)
                        .append(
                            "</body></html>").toString();
                }
                // reset the tooltip text
                tooltip = null; // clear out originally set tooltip...
                // Because tooltip was cleared first, LibraryFileLabel.setToolTipText rebuilds its
                // stored deselected tooltip from this HTML instead of keeping text derived
                // earlier.
                setToolTipText(tip);
            }
        }

        /**
         * Only containers get an icon from the superclass; tracks return none here.
         */
        protected Icon makeIcon() {
            if (lo.isContainer()) {
                return super.makeIcon();
            }
            else {
                return null;
            }
        }
    }

    /**
     * A StringSearch.weightedSearch weight of 0 or more counts as a hit. At the root, playlists
     * are first matched by name. Then, from any node, every track of the whole library is tested
     * on each string property except "Location" and "Track Type". Hits go into lm through
     * library.addToList when both are non-null, in which case the returned array stays empty;
     * otherwise they are collected and returned.
     */
    public LibraryObject[] searchChildren(String query, SortedListModel lm, boolean recursive, Cancellable cancellable) {
        final Vector children = new Vector();
        // are we "in" the top level?
        if (parent == null) { // list playlists
            final String[] playLists = ITunesUtilities.listPlayLists();
            for (int i = 0; i < playLists.length; i++) {
                String searchable = ITunesUtilities.getPlayListName(playLists[i]);
                int weight = StringSearch.weightedSearch(query,
                                                              searchable, true);
                if (weight >= 0) {
                    LibraryObject lo = new ITunesLibraryObject(library, playLists[i],
                                                                this);
                    if (lm != null && library != null) {
                        library.addToList(lm, lo, null);
                    }
                    else {
                        children.add(lo);
                    }
                }
            }
            // are we still live???
            if (cancellable != null && cancellable.isCancelled()) {
                // When cancelled after the playlist pass, the method returns what it has collected
                // without scanning tracks.
                return (LibraryObject[]) children.toArray(new LibraryObject[
                        children.size()]);
            }
        }

        // search the string properties of every track for a match...
        final Vector addedImages = new Vector();
        // Maps each track key to its property map; a key whose map is null is skipped.
        final Map images = ITunesUtilities.listTracks();
        final Set imageKeys = images.keySet();
        Iterator i = imageKeys.iterator();
        while (i.hasNext()) {
            String imageKey = (String) i.next();
            Map image = (Map) images.get(imageKey);
            if (image != null) {
                Set keys = image.keySet();
                Iterator iter = keys.iterator();
                while (iter.hasNext()) {
                    String k = (String) iter.next();
                    String searchable = null;
                    // The key comparison ignores case; values that are not Strings are not
                    // searched.
                    if (!k.equalsIgnoreCase("Location")
                        && !k.equalsIgnoreCase("Track Type")) {
                        if (image.get(k) instanceof String) {
                            searchable = (String) image.get(k);
                        }
                    }
                    if (searchable != null) {
                        int weight = StringSearch.weightedSearch(query,
                                                                      searchable, true);
                        if (weight >= 0) {
                            String name = (String) image.get("Name");
                            LibraryObject lo = new ITunesLibraryObject(library, name,
                                                                        imageKey, this);
                            // A track matching on several properties is added only once, because
                            // addedImages records the keys already added.
                            if (!addedImages.contains(imageKey)) {
                                addedImages.add(imageKey);
                                if (lm != null && library != null) {
                                    library.addToList(lm, lo, null);
                                }
                                else {
                                    children.add(lo);
                                }
                            }
                        }
                    }
                }
            }
            // are we still live???
            if (cancellable != null && cancellable.isCancelled()) {
                // Cancellation is polled after each track and returns the hits found so far.
                return (LibraryObject[]) children.toArray(new LibraryObject[
                        children.size()]);
            }
        }

        return (LibraryObject[]) children.toArray(new LibraryObject[children.size()]);
    }

    public Map getInfo() {
        return info;
    }

    public Comparator getPreferredComparator() {
        return null;
    }

    public boolean isMissing() {
        return false;
    }

    /**
     * -1 marks an unweighted object; LibraryFileLabelComparator sorts such objects after weighted
     * ones.
     */
    int weight = -1; // flag constant for no weight...

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }


}
