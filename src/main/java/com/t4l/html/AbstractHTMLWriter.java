package com.t4l.html;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.tts.TTSEntry;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * Base for writers that publish exported objects as HTML pages. It holds the shared resource,
 * script and style managers, and collects non-fatal errors so they can be reported once at the
 * end.
 */
public abstract class AbstractHTMLWriter {

	private static final String visualCanvasPlaceholder = null;

    HTMLResourceManager rm;
    JavaScriptManager java;
    StyleSheetManager style;
    FeedbackMonitor feedbackMonitor;
    static String lf = "\r\n";
 
    /**
     * Sentinel value in a resource table. flushResources skips any entry that is this exact object
     * (identity compare), so it must never be wrapped or copied.
     */
    public static Object placeHolder = new Object();
   
    public abstract boolean write(final HTMLExporter[] exportedObjects, FeedbackMonitor feedbackMonitor) throws Exception;
    public abstract void flushResources() throws Exception;
    public abstract boolean isWriting();
    public abstract URL getIndexURL();
        
	/**
	 * Registers javascript.js up front, because every page written by writePage loads it from
	 * media/javascript.js.
	 */
	public AbstractHTMLWriter() {
        java = new JavaScriptManager(null);  
	    style = new StyleSheetManager();
        rm = new HTMLResourceManager();
         
		ResourceWriter resourceWriter = new ResourceWriter() {
           public void outputResource(OutputStream out) {
			  try {  			
					// The Class object is cached in the static resourceClass and looked up by name
					// only on first use. Any exception while copying is swallowed, so a missing
					// resource produces an empty or partial file rather than an error.
					Class c = AbstractHTMLWriter.resourceClass;
					if ( c == null ) {
						try {
							c = Class.forName( "com.t4l.html.AbstractHTMLWriter");
						} catch ( ClassNotFoundException e ) {
							throw new NoClassDefFoundError( e.getMessage() );
						}
						AbstractHTMLWriter.resourceClass = c;
					}
					InputStream fis = c.getResourceAsStream("resources/javascript.js");
					byte[] buf = new byte[1024];
					int i = 0;
					while ((i=fis.read(buf))!=-1) {
						out.write(buf, 0, i);
					}
						
					fis.close();
			  } catch ( Exception e ) {
			  }
           }

           public boolean isComparable() {
               return true;
           }
            
       };

	   rm.addResource("javascript.js", resourceWriter);
        
    }
    

	/**
	 * Writes one complete page: head, metatags, scripts, styles, body tag, the body HTML already
	 * exported into htmlString, then audio. html must wrap htmlString, because html is flushed
	 * before htmlString is read.
	 */
	public void writePage(
		BufferedWriter writer, 
		BufferedWriter html,
		StringWriter htmlString,
		HTMLExporter exporter, 
		ResourceManager rm) throws Exception {



		String title = "WebBlender Site";
		
		if ( exporter.getName() != null ) {
			title = exporter.getName();
		}
		
		title = HTMLUtils.encode(title);
		
		String lang = "en";
		// Uses the locale's language only when it is a two-letter code; otherwise the lang
		// attribute stays "en".
		Locale l = HTMLUtils.strings.getLocale();
		String llang = l.getLanguage();
		if ( llang != null && llang.length() == 2 ) {
			lang = llang;
		}
		
		// Write page header
		writer.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">" + lf);
		if ( getSavedFromString() != null  ) {
    		writer.write(getSavedFromString() + lf);
		}
 		writer.write("<html lang=\"" + lang + "\">" + lf);
    	writer.write("<head>" + lf);
    	writer.write("<title>" + title + "</title>" + lf);
		writer.write("<meta content=\"text/html; charset=iso-8859-1\" http-equiv=\"Content-Type\">" + lf);
		
		if ( exporter instanceof VisualCanvas ) {
			VisualCanvas vc = (VisualCanvas) exporter;
				
			// Metatag values are written through HTMLUtils.encode, like the title.
			if ( vc != null ) {
				VisualCanvasGroup vcg = vc.getCanvasGroup();
				
				// Write site-level metatag info
				if ( vcg.getValue(HTMLUtils.METATAG_TITLE_KEY) != null ) {
					writer.write("<meta name=\"name\" content=\"" + HTMLUtils.encode(String.valueOf(vcg.getValue(HTMLUtils.METATAG_TITLE_KEY))) + "\">" + lf);
				}
				if ( vcg.getValue(HTMLUtils.METATAG_CREATOR_KEY) != null ) {
					writer.write("<meta name=\"creator\" content=\"" + HTMLUtils.encode(String.valueOf(vcg.getValue(HTMLUtils.METATAG_CREATOR_KEY))) + "\">" + lf);
				}
				if ( vcg.getValue(HTMLUtils.METATAG_DESCRIPTION_KEY) != null ) {
					writer.write("<meta name=\"description\" content=\"" + HTMLUtils.encode(String.valueOf(vcg.getValue(HTMLUtils.METATAG_DESCRIPTION_KEY))) + "\">" + lf);
				}
				if ( vcg.getValue(HTMLUtils.METATAG_KEYWORDS_KEY) != null ) {
					writer.write("<meta name=\"keywords\" content=\"" + HTMLUtils.encode(String.valueOf(vcg.getValue(HTMLUtils.METATAG_KEYWORDS_KEY))) + "\">" + lf);
				}

				// Write custom site-level metatag info
				Hashtable custom = vcg.getFamily(HTMLUtils.METATAG_CUSTOM_KEY);
				if ( custom != null ) {
					Enumeration keys = custom.keys();

					while(keys.hasMoreElements() ) {
						String key = (String) keys.nextElement();
						String value = (String) custom.get(key);

						// Custom keys are stored as METATAG_CUSTOM_KEY + "." + name. Only the name
						// after the dot is emitted; a key no longer than the prefix plus one
						// throws here.
						key = key.substring(HTMLUtils.METATAG_CUSTOM_KEY.length()+1); // '+1' for trailing '.'
						
						writer.write("<meta name=\"" + HTMLUtils.encode(key) + "\" content=\"" + HTMLUtils.encode(value) + "\">" + lf);
					}
				}
			}
		}
		writer.write(lf);
		
    	// Important Javascript variables
		int w = 800;
		int h = 600;
		int t = 0;
		// Scale mode passed to initialize(): 2 when unset or "scale.to.fit", 1 for
		// "scale.to.width", 0 for "scale.none". An unknown value also leaves 0. Width and height
		// stay fixed at 800x600.
		if ( exporter instanceof VisualCanvas ) {
			VisualCanvas vc = (VisualCanvas) exporter;	
			VisualCanvasGroup vcg = vc.getCanvasGroup();
				
			String scaleType = (String) vcg.getValue("html.canvas.scale");
						
			if ( scaleType == null ) {
				t = 2;
			} else if ( scaleType.equals("scale.to.fit") ) {
				t = 2;
			} else if ( scaleType.equals("scale.to.width") ) {
				t = 1;
			} else if ( scaleType.equals("scale.none") ) {
				t = 0;
			}
		} 
				
    	// Write Javascript functions and include Javascript file
    	writer.write("<script src=\"media/javascript.js\" language=\"JavaScript\" type=\"text/javascript\"></script>" + lf);
		writer.write("<script language=\"JavaScript\" type=\"text/javascript\" >initialize(" + w + "," + h + "," + t + ");</script>" + lf + lf);
    
    	// Write out the page's styles (CSS)
		writer.write(style.toString() + lf + lf);
 		writer.write("</head>" + lf);
	
		// We assume each page can have one background color
		String bg = "FFFFFF";
		String bgimage = "";
		AudioEntry audio = null;

		if ( exporter instanceof VisualCanvas ) {
			Paint fill = ((VisualCanvas) exporter).getFill();
			if ( fill instanceof IsTexturePaint ) {
				ResourceWriter resourceWriter = new EncodedResourceWriter() {
						public void encodeResource(OutputStream out) {
							boolean wfile = false;
							// Copies the source file as-is when its path names a gif, jpg or png.
							// Otherwise, or if the copy fails, the texture is flattened onto white
							// and encoded as JPG.
							if ( fill instanceof CachingTexturePaint ) {
								File f = ((CachingTexturePaint) fill).getFile();
								String n = f.getAbsolutePath().toLowerCase();
								if ( n.indexOf(".gif") != -1 ||
								     n.indexOf(".jpg") != -1 ||
								     n.indexOf(".png") != -1 ) {
									try {
										MiscIO.writeFileToOutputStream(f, out);
										wfile = true;
									} catch ( IOException e ) {
									}
								}
							}
							if ( !wfile ) {
								IsTexturePaint tp = (IsTexturePaint) fill;
								BufferedImage tb = tp.getImage();

								// The image is checked out from a shared pool and must be checked
								// back in after writing.
								BufferedImage bi = ImageUtilities.checkoutImage(tb.getWidth(), tb.getHeight(), BufferedImage.TYPE_INT_ARGB, false);
								Graphics2D g = bi.createGraphics();
								g.setColor(Color.WHITE);
								g.fillRect(0,0,bi.getWidth(),bi.getHeight());
								g.drawImage(tb, 0, 0, null);
								g.dispose();
								ImageUtilities.writeImage(  
									bi, 
									out, 
									"jpg", 
									null);
								ImageUtilities.checkinImage(bi);
							}
						}
						
					   public boolean isComparable() {
					       return true;
					   }
				};
				
				// A texture taken from a gif, jpg or png file keeps its extension.
				// Otherwise, it is written as JPG.
				String ext = "jpg";
				if ( fill instanceof CachingTexturePaint ) {
					String n = ((CachingTexturePaint) fill).getName().toLowerCase();
					if ( n.indexOf(".gif") != -1 ||
					     n.indexOf(".jpg") != -1 ||
					     n.indexOf(".png") != -1 ) {
						ext = MiscIO.getSuffix(n);
					}
				}
			    // A random number makes the name distinct per page, e.g. bkg4821337.jpg.
			    // addUniqueResource may still return another name, so the returned name is the one
			    // placed in the page.
			    String objName = "bkg" + ((int) (Math.random() * 10000000)) + "." + ext;
			    String sourceName = rm.addUniqueResource(objName, resourceWriter);
				bgimage = " background=\"" + sourceName + "\"";
				// Background colour stays white behind an image texture.
				bg = "FFFFFF";
			} else {
				// Any fill that is not a texture is assumed to be a Color; another Paint type
				// throws ClassCastException here.
				bg = MiscAWT.RGBtoHex( (Color) fill );
			}
			audio = (AudioEntry) ((VisualCanvas) exporter).getValue(AudioUtilities.KEY_AUDIO);
		}
    	writer.write("<body leftMargin=\"0\" topMargin=\"0\" marginheight=\"0\"  marginwidth=\"0\" rightmargin=\"0\"" + " bgcolor=\"#" + bg + "\"" + bgimage + "  onload=\"layout()\">" + lf);
    	// Flushes the buffered body HTML into htmlString before reading it.
    	html.flush();
	    writer.write(htmlString.toString());

		//
		// The following code writes javascript code to the
		// bottom of the page.  The javascript code then
		// plays the audio clip.
		//
		if ( audio != null && !(audio instanceof TTSEntry) ) {
				final File audioFile = audio.getFile();
			
				ResourceWriter resourceWriter =  new ResourceWriter() {
						public void outputResource(OutputStream out) 
								throws IOException 
						{
							MiscIO.writeFileToOutputStream(
								audioFile,
								out);
						}
						
					   	public boolean isComparable() {
					       return true;
					   	}
				};

				// File names longer than 12 characters are cut down to
				// 7 characters plus the suffix.
				String fname = audioFile.getName();
				if ( fname.length() > 12 ) {
					String trim = MiscIO.getFileNameWithoutSuffix(fname);
					// Assumes the base name has at least 7 characters. Example:
					// "background_music.mp3" becomes "backgro.mp3".
					trim = trim.substring(0,7);
					String ext = MiscIO.getSuffix(fname);
					fname = trim + "." + ext;
				}
				String sourceName = rm.addUniqueResource(fname, resourceWriter);
				writer.write(JavaScriptManager.soundScript(sourceName, false));
		} else if ( audio != null && audio instanceof TTSEntry ) {
			VisualMember ttsMember = ((TTSEntry) audio).getTextBox((VisualCanvas) exporter);
			if ( ttsMember != null ) {
				ResourceWriter resourceWriter =  new ResourceWriter() {
					public void outputResource(OutputStream out) {
					   try {  			
							Class c = AbstractHTMLWriter.resourceClass;
							if ( c == null ) {
								try {
									c = Class.forName( "com.t4l.html.AbstractHTMLWriter");
								} catch ( ClassNotFoundException e ) {
									throw new NoClassDefFoundError( e.getMessage() );
								}
								AbstractHTMLWriter.resourceClass = c;
							}
							InputStream fis = c.getResourceAsStream("resources/tts.dcr");
							byte[] buf = new byte[1024];
							int i = 0;
							while ((i=fis.read(buf))!=-1) {
								out.write(buf, 0, i);
							}
						
							fis.close();
				   } catch ( Exception e ) {
				   }
				};
		        
				   public boolean isComparable() {
				       return true;
				   }
				};
				// A fixed name rather than addUniqueResource, so every text-to-speech page shares
				// one tts.dcr. The player object is written only when there is non-empty text.
				String sourceName = rm.addResource("tts.dcr",resourceWriter);
				String tts = ((TTSEntry)audio).getTTS();
				if ( tts != null && tts.length() > 0 ) {
					writer.write(HTMLUtils.getTTSObject(sourceName, tts, false));
				}
			}
			
		}
		
    	writer.write("</body>" + lf );
    	writer.write("</html>" + lf );
	}

    Vector errors = new Vector();
    


    /**
     * Records msg for the summary dialog; the throwable, if any, is only logged.
     */
    public void addNonFatalError( String msg, Throwable t ) {
    	errors.add(msg);
    	if (t != null) {
	    	ErrorManager.println(t);
		}
    }

    /**
     * Shows all collected messages in one dialog. Returns true only if there were any. The list is
     * not cleared.
     */
    public boolean reportNonFatalErrors() {
        if ( errors.size() > 0 ) {
        	StringBuffer msg = new StringBuffer();
			msg.append(HTMLUtils.strings.getString("HTMLWriter.PublishingError") + ":" + "\n\n");
			for ( int i=0; i<errors.size(); i++ ) {
				msg.append(((String) errors.get(i)) + "\n\n");
			}
			ErrorManager.showErrorDialog(msg.toString());
			return true;
        }
        return false;
    }
    

    
    /**
     * Optional line written right after the DOCTYPE; null means none.
     */
    protected String getSavedFromString() {
    	return null;
    }
    
    /**
     * Cache this class's Class object
     */
    static Class resourceClass;
    
}
