/*
 * Static helpers over a W3C DOM tree that hold a settings document. The attribute readers return a
 * default (false, 0 or a zero-filled array) instead of throwing. The element helpers find, create,
 * copy or remove elements by tag name plus an "id" or "name" attribute, and both getSubNode and
 * removeLinkActions walk slash-separated paths. getXMLSetup writes a default skeleton file when
 * the path does not exist and then parses it with buildDocument(File), which falls back to parsing
 * that skeleton from memory when the file is malformed. saveDocument writes a tree back to disk.
 */
package de.rennotro.dsj.xml;

import de.rennotro.dsj.DSJException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

public class XMLUtils {

    /**
     * Boolean's string constructor gives true only for "true" in any letter case, so a missing
     * attribute, read as the empty string, gives false.
     */
    public static boolean getAttValue_bool(Element e, String name) {
        try {
            return (new Boolean(e.getAttribute(name))).booleanValue();
        } catch (Exception ex) {
            return false;
        }
    }


    /**
     * Out-of-range text such as "200" throws NumberFormatException and yields 0, as does a missing
     * attribute.
     */
    public static byte getAttValue_byte(Element e, String name) {
        try {
            return (new Byte(e.getAttribute(name))).byteValue();
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * A missing or unparseable value and a stored "0" all return 0, so callers cannot tell them
     * apart.
     */
    public static int getAttValue_int(Element e, String name) {
        try {
            return (new Integer(e.getAttribute(name))).intValue();
        } catch (Exception ex) {
            return 0;
        }
    }

    public static float getAttValue_float(Element e, String name) {
        try {
            return (new Float(e.getAttribute(name))).floatValue();
        } catch (Exception ex) {
            return (float) 0;
        }
    }


    /**
     * The result length follows the number of comma-separated entries, and size is used only for
     * the fallback. For example, "1,x,3" gives [1,0,3], and "1, 2" gives [1,0] because Integer
     * does not trim the space.
     */
    public static int[] getAttValue_intArray(Element e, String name, int size) {
        int[] a = null;
        try {
            String[] aa = e.getAttribute(name).split(",");
            // The empty attribute, and "," (which split turns into an empty array), both return a
            // zero-filled array of length size.
            if (e.getAttribute(name).length() == 0 | aa.length == 0) {
                return new int[size];
            }
            a = new int[aa.length];
            for (int i = 0; i < a.length; i++) {
                try {
                    a[i] = (new Integer(aa[i])).intValue();
                } catch (Exception ex) {
                    a[i] = 0;
                }
            }
        } catch (Exception ex) {
            a = new int[size];
        }
        return a;
    }


    /**
     * nd must be a node inside a document, not the Document itself, whose getOwnerDocument is
     * null.
     */
    public static Element createElement(Node nd, String tagName) {
        Element cn = nd.getOwnerDocument().createElement(tagName);
        nd.appendChild(cn);
        return cn;
    }


    /**
     * Taking the document explicitly lets nd be the Document node itself.
     */
    public static Element createElement(Document doc, Node nd, String tagName) {
        Element cn = doc.createElement(tagName);
        nd.appendChild(cn);
        return cn;
    }


    /**
     * An id of -1 means that no id attribute is written.
     */
    public static Element createElement(Node nd, String tagName, int id) {
        Element e = createElement(nd.getOwnerDocument(), nd, tagName);
        if (id != -1) {
            e.setAttribute("id", String.valueOf(id));
        }
        return e;
    }


    /**
     * getElementsByTagName searches all descendants in document order, so a nested match can be
     * returned. Each element checked before a match must carry a numeric id, or
     * NumberFormatException escapes. A created element is appended as a direct child of nd.
     */
    public static Element getElement(Node nd, String tagName, int id, boolean create) {
        NodeList nl = ((Element) nd).getElementsByTagName(tagName);
        Element cn = null;
        for (int i = 0; i < nl.getLength(); i++) {
            cn = (Element) nl.item(i);
            if (id == -1 || Integer.valueOf(cn.getAttribute("id")).intValue() == id) {
                return cn;
            }
        }
        if (!create) {
            return null;
        }
        cn = createElement(nd.getOwnerDocument(), nd, tagName);
        if (id != -1) {
            cn.setAttribute("id", String.valueOf(id));
        }
        return cn;
    }


    /**
     * Names are compared ignoring case, and a null name takes the first element of the tag. An
     * element without a name attribute reads as "" and never matches a non-null name.
     */
    public static Element getElementByName(Node nd, String tagName, String name, boolean create) {
        NodeList nl = ((Element) nd).getElementsByTagName(tagName);
        Element cn = null;
        for (int i = 0; i < nl.getLength(); i++) {
            cn = (Element) nl.item(i);
            if (name == null || cn.getAttribute("name").equalsIgnoreCase(name)) {
                return cn;
            }
        }
        if (!create) {
            return null;
        }
        cn = createElement(nd.getOwnerDocument(), nd, tagName);
        if (name != null) {
            cn.setAttribute("name", name);
        }
        return cn;
    }


    /**
     * Only the first match is removed, and it must be a direct child of nd because removeChild
     * rejects deeper descendants. With removeNode set, nd itself is detached once no element of
     * that tag remains under it.
     */
    public static void removeElement(Node nd, String tagName, int id, boolean removeNode) {
        NodeList nl = ((Element) nd).getElementsByTagName(tagName);
        Element cn = null;
        for (int i = 0; i < nl.getLength(); i++) {
            cn = (Element) nl.item(i);
            if (id == -1 || Integer.valueOf(cn.getAttribute("id")).intValue() == id) {
                nd.removeChild(cn);
                break;
            }
        }
        if (removeNode && ((Element) nd).getElementsByTagName(tagName).getLength() == 0) {
            nd.getParentNode().removeChild(nd);
        }
    }


    /**
     * The deep clone carries all attributes and descendants, and nd must have a parent.
     */
    public static void copyNode(Node nd, boolean atEnd) {
        Element ne = (Element) nd.cloneNode(true);
        // atEnd appends the copy as the last child, otherwise it goes right after the original
        nd.getParentNode().insertBefore(ne, atEnd ? null : nd.getNextSibling());
    }


    /**
     * Returns the first descendant with the tag at any depth, or null when none exists and create
     * is false.
     */
    public static Node getContainerNode(Node nd, String tagName, boolean create) {
        Node cn = ((Element) nd).getElementsByTagName(tagName).item(0);
        if (!create) {
            return cn;
        } else {
            return (cn != null) ? cn : createElement(nd, tagName);
        }
    }


    /**
     * Unlike the other helpers, this one is an instance method. The first path segment is looked
     * up anywhere in doc, and each later segment is looked up as the first descendant of the
     * previous one. For "DSGraph/filter" with id 2, a DSGraph with no filter gets a new <filter
     * id="2">, which is returned immediately.
     */
    public Node getSubNode(Document doc, String tagName, int id) {
        Node nd = null;
        Element el = null;
        String[] pth = tagName.split("/");
        int j = 1;
        try {
            NodeList nl = doc.getElementsByTagName(pth[0]);
            el = (Element) nl.item(0);
            for (; j < pth.length; j++) {
                if (el.getElementsByTagName(pth[j]).getLength() == 0) {
                    return createElement(el, pth[j], id);
                }
                nl = el.getElementsByTagName(pth[j]);
                el = (Element) nl.item(0);
            }

            // nl now lists every element of the last segment under its parent. When the path has
            // one segment, nl is the document-wide list.
            for (int i = 0; i < nl.getLength(); i++) {
                el = (Element) nl.item(i);
                try {
                    if (id >= 0 && (new Integer(el.getAttribute("id")).intValue() == id)) {
                        nd = nl.item(i);
                        break;
                    }
                } catch (NumberFormatException ex) {
                    // An element with a non-numeric id ends the search and returns the list's
                    // first element.
                    return nl.item(0);
                }
            }
        } catch (Exception dfex) {
            dfex.printStackTrace();
        }
        try {
            // No match, including any negative id, creates an element named after the last segment
            // beside the last one scanned. When the first segment is missing, el is null, this
            // step fails and null is returned.
            if (nd == null) {
                nd = createElement(el.getParentNode(), pth[j - 1], id);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return nd;
    }


    //removes the element at the slash-separated path in tagName,
    //or, if id is given, the last path element carrying that id
    public static void removeLinkActions(Node doc, String tagName, int id) {
        try {
            String[] pth = tagName.split("/");
            Node e = null;
            // Missing intermediate containers are created here, so a call can add empty elements
            // even when it removes nothing.
            if (id >= 0) {
                Node n = doc;
                for (int j = 0; j < pth.length - 1; j++) {
                    n = getContainerNode(n, pth[j], true);
                }
                NodeList nl = ((Element) n).getElementsByTagName(pth[pth.length - 1]);
                for (int i = 0; i < nl.getLength(); i++) {
                    // getAttValue_int reads a missing id as 0, so an id of 0 also matches elements
                    // that have no id attribute.
                    if (getAttValue_int((Element) nl.item(i), "id") == id) {
                        e = nl.item(i);
                        break;
                    }
                }
            } else {    //no id so we follow the whole path
                e = doc;
                for (int j = 0; j < pth.length; j++) {
                    e = getContainerNode(e, pth[j], false);
                }
            }
            // A path that breaks without an id fails inside getContainerNode, and the empty catch
            // swallows it.
            if (e != null) {
                e.getParentNode().removeChild(e);
            }
        } catch (Exception ex) {
        }
    }


    public static Document getXMLSetup(String setupPath) {
        try {
            File f = new File(setupPath);
            // "/" is preferred when the path contains it. Directories are made only when the
            // separator sits after position 0, so "cfg/dsj.xml" creates "cfg" while "/dsj.xml"
            // creates none.
            if (!f.exists()) {    //create new file if necessary
                String separator = "/";
                if (setupPath.indexOf(separator) < 0) {
                    separator = File.separator;
                }
                if (setupPath.indexOf(separator) > 0) {
                    new File(setupPath.substring(0, setupPath.lastIndexOf(separator))).mkdirs();
                }
                f.createNewFile();
                FileOutputStream fos = new FileOutputStream(f);
                fos.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<dsj>\n   <DSMovie/>\n   <DSDvd/>\n   <DSDVCam/>\n   <DSCapture/>\n   <DSGraph/>\n   <DSBDAGraph>\n      <channellist file=\"\"/>\n   </DSBDAGraph>\n   <DSStreamBufferGraph/>\n</dsj>".getBytes());
                fos.flush();
                fos.close();
            }

            return buildDocument(f);
        } catch (Exception ex) {
            // Any I/O failure returns the default skeleton parsed in memory, without saving it.
            return buildDocument("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<dsj>\n   <DSMovie/>\n   <DSDvd/>\n   <DSDVCam/>\n   <DSCapture/>\n   <DSGraph/>\n   <DSBDAGraph>\n      <channellist file=\"\"/>\n   </DSBDAGraph>\n   <DSStreamBufferGraph/>\n</dsj>");
        }
    }


    // Keeps the parser from resolving external entities and DTDs.
    private static void disableExternalEntities(DocumentBuilderFactory documentBuilderFactory) {
        // Each feature gets its own try, so a parser that rejects one feature still receives the
        // others.
        try {
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        } catch (Exception ex) {
        }
        try {
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception ex) {
        }
        try {
            documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (Exception ex) {
        }
        documentBuilderFactory.setExpandEntityReferences(false);
    }


    /**
     * Builds doc.
     *
     * @param f file
     */
    public static Document buildDocument(File f) {
        // A malformed file yields the default skeleton and leaves the file on disk unchanged.
        // Other failures print a stack trace and return null.
        DocumentBuilder documentBuilder = null;
        DocumentBuilderFactory documentBuilderFactory = null;
        Document doc = null;
        try {
            documentBuilderFactory = DocumentBuilderFactory.newInstance();
            disableExternalEntities(documentBuilderFactory);
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
            doc = documentBuilder.parse(f);
        } catch (SAXParseException spe) {
            String ds = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<dsj>\n   <DSMovie/>\n   <DSDvd/>\n   <DSDVCam />\n   <DSCapture/>\n   <DSGraph/>\n   <DSBDAGraph>\n      <channellist file=\"\"/>\n   </DSBDAGraph>\n   <DSStreamBufferGraph/>\n</dsj>";
            doc = buildDocument(ds);
        } catch (Exception se) {
            se.printStackTrace();
        }
        return doc;
    }


    /**
     * Builds doc.
     *
     * @param s xml string
     */
    public static Document buildDocument(String s) {
        // Any failure returns null without reporting it. Because a Reader supplies the characters,
        // the encoding named in the prolog is not used to decode them.
        DocumentBuilder documentBuilder = null;
        DocumentBuilderFactory documentBuilderFactory = null;
        Document document = null;

        try {
            documentBuilderFactory = DocumentBuilderFactory.newInstance();
            disableExternalEntities(documentBuilderFactory);
            documentBuilder = documentBuilderFactory.newDocumentBuilder();

            ByteArrayInputStream br = new ByteArrayInputStream(s.getBytes());
            InputStreamReader isr = new InputStreamReader(br);
            document = documentBuilder.parse(new InputSource(isr));
        } catch (Exception ex) {
        }
        return document;
    }


    public static void saveDocument(Document doc, String xmlPath) throws DSJException {
        try {
            // Error code -40 marks an empty document. Transformer failures below are thrown as
            // -1 (configuration) or -100 (the file cannot be written).
            if (!doc.hasChildNodes())
                throw new DSJException("Document is empty", -40);
            DOMSource source = new DOMSource(doc);
            StreamResult result = null;
            // A relative path is resolved against the working directory before the output file is
            // opened.
            File f = new File(xmlPath).getAbsoluteFile();
            result = new StreamResult(f);
            TransformerFactory transformerFactory = null;
            Transformer transformer = null;
            transformerFactory = TransformerFactory.newInstance();
            transformer = transformerFactory.newTransformer();
            // Indentation only adds line breaks and spacing; the content written is the whole tree
            // from the document node.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(source, result);
        } catch (TransformerConfigurationException ex) {
            throw new DSJException(ex.getMessage(), -1);
        } catch (TransformerException ex) {
            throw new DSJException(ex.getMessage(), -100);
        }
    }
}
