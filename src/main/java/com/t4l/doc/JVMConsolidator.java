/*
 * Keeps a single running JVM per application class and user on platforms other than Mac. The first
 * launch binds a loopback ServerSocket on a port derived from the class name or read from roaming
 * preferences. A background thread then accepts later launches. A later launch fails to bind,
 * connects as a client and sends its class name, user and arguments line by line. The primary then
 * constructs a new execClass instance with those arguments. When the handoff fails, a random new
 * port is stored and initialization is retried.
 */
package com.t4l.doc;

import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.window.WindowManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import javax.swing.UIManager;

public class JVMConsolidator implements Runnable {
  
   /**
    * Computed once from the os.name property. On Mac, initialize returns true at once and no
    * socket is used.
    */
   public static final boolean usingMac = System.getProperty("os.name").toLowerCase().indexOf("mac") != -1; //$NON-NLS-1$ //$NON-NLS-2$
   ServerSocket server;
   String[] args;
   Class execClass;
   String key, user;
   String msg = null;
   String appName = null;
   
   /**
    * Used only to print how long startup took before the accept loop began.
    */
   long constructedTime = System.currentTimeMillis();
   
   public static boolean initialize (Class execClass, String args[]) {
      return initialize(execClass, args, -1);
   }

   public static boolean initialize (String appName, Class execClass, String args[]) {
      return initialize(appName, execClass, args, -1);
   }

   public static boolean initialize (Class execClass, String args[], int port) {
      return initialize (null, execClass, args, port);
   }
   /**
    * A true result means the caller should go on starting this process. A false result means the
    * launch was handed to an existing instance, or the handoff reported an error.
    */
   public static boolean initialize (String appName, Class execClass, String args[], int port) {
      if (usingMac) return true;

      JVMConsolidator jvm = new JVMConsolidator();
      
      jvm.execClass = execClass;
      jvm.args = args;
      // Each application class has its own preference key, so different applications keep separate
      // ports.
      jvm.key = "com.t4l.doc.JVMConsolidator." + execClass.getName () + ".magicPort"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      jvm.user = System.getProperty ("user.name"); //$NON-NLS-1$
      jvm.appName = appName;
      
      int defaultPort = getDefaultPort (getSimpleName (execClass));

      System.out.println ("Default port for " + JVMConsolidator.getSimpleName (execClass) + ": " + defaultPort); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      
      // A port of zero or more overrides the stored value. A negative port means the preference is
      // read, with the computed default as the fallback.
      int portNumber = (port < 0) ? PreferenceManager.roaming.getInt (jvm.key, defaultPort) : port;

      try {
         // A backlog of -1 uses the platform default. InetAddress.getByName(null) is the loopback
         // address, so only local processes can connect.
         jvm.server = new ServerSocket (portNumber, -1, InetAddress.getByName (null));
      } catch (IOException ioex) {
         System.out.println ("Already running: "+portNumber); //$NON-NLS-1$
         // We're already running!
         if (!jvm.relaunch (portNumber)) return initialize (appName, execClass, args);
         else {
            if (jvm.msg != null) {
               setLookAndFeel ();
               
               System.err.println (jvm.msg);
               MessageDialog.showErrorDialog (null, jvm.msg);
            }
         }
         return false;
      }
      // The accept loop runs on its own thread so that the caller can return and start the
      // application.
      new Thread (jvm).start ();
      
      return true;
   }
   
   private JVMConsolidator () {}
   
   /**
    * Client half of the line protocol. It sends the class name and expects "ok", sends the user
    * and expects the primary's user echoed back, then sends the argument count and each argument
    * and expects "ok". A null line from readLine also falls into the generic catch.
    */
   public boolean relaunch (int portNumber) {
      
      boolean ret = true;
      
      try {
         // Connect to the instance that is already running
         Socket sock = new Socket (InetAddress.getByName (null), portNumber);
         OutputStream osw = sock.getOutputStream ();
         
         System.out.println ("Secondary:  Talking out: "+sock.getPort ()+" "+sock.getLocalPort ()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
         osw.write ((execClass.getName ()+"\n").getBytes ());
         
         
         BufferedReader br = new BufferedReader (new InputStreamReader (sock.getInputStream ()));
         if (!br.readLine ().equals ("ok")) throw new ConsolidatorException ("Was not communicating with a \"" + execClass.getName () + "\" object..."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
         osw.write ((user+"\n").getBytes ()); //$NON-NLS-1$
         String o;
         o = br.readLine ();
         if (!o.equals (user)) throw new ConsolidatorException ("Was not communicating with the same user: \"" + o + "\" has already launched..."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
         osw.write ((Integer.toString (args.length)+"\n").getBytes ()); //$NON-NLS-1$
         for (int index = 0; index < args.length; index++) osw.write ((args[index]+"\n").getBytes ()); //$NON-NLS-1$
         if (!br.readLine ().equals ("ok")) throw new ConsolidatorException ("Error communicating with a \"" + execClass.getName () + "\" object..."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
         
         br.close ();
         osw.close ();
         sock.close ();
      } catch (ConsolidatorException e) {
         ErrorManager.println (e);
         // The new port is the default plus a random offset in [0, 6000). For a default of 50284,
         // the result lies between 50284 and 56283. It is saved at once so that the retry in
         // initialize uses it.
         portNumber = (int)(JVMConsolidator.getDefaultPort (getSimpleName (execClass)) + (6000 * Math.random ()));
         System.err.println ("Reassigning the port number to: "+portNumber); //$NON-NLS-1$
         PreferenceManager.roaming.setInt (key, portNumber);
         PreferenceManager.roaming.save ();
         
         ret = false;
      }
      catch (Exception ex) {
         System.out.println ("ex: "+ex); //$NON-NLS-1$
         ErrorManager.println (ex);
         portNumber = (int)(JVMConsolidator.getDefaultPort (getSimpleName (execClass)) + (6000 * Math.random ()));
         System.err.println ("Reassigning the port number to: "+portNumber); //$NON-NLS-1$
         PreferenceManager.roaming.setInt (key, portNumber);
         PreferenceManager.roaming.save ();
         ret = false;
      }
      
      return ret;
   }
   
   public static String getSimpleName(Class c) {
      String s = c.getName();
      // "com.example.App" becomes "App", and a name with no dot is returned unchanged.
      if(s.indexOf('.') != -1) s = s.substring(s.lastIndexOf('.')+1);
      return s;
   }

   public void run () {
      System.out.println ("Waiting for connection"); //$NON-NLS-1$
      System.out.println ("    Port: "+server.getLocalPort ()); //$NON-NLS-1$
      System.out.println ("    User: "+user); //$NON-NLS-1$
      System.out.println ("    Time: "+(System.currentTimeMillis ()-constructedTime)+"ms"); //$NON-NLS-1$ //$NON-NLS-2$
      
      while (true) {
         try {
            Socket sock = server.accept ();
            BufferedReader br = new BufferedReader (new InputStreamReader (sock.getInputStream ()));
            OutputStream osw = sock.getOutputStream ();
            String s, u;
            int i;
            
            System.out.println ("Primary ("+user+"): waiting for a line"); //$NON-NLS-1$ //$NON-NLS-2$
            s = br.readLine ();
            System.out.println ("Primary ("+user+"): received: "+s); //$NON-NLS-1$ //$NON-NLS-2$
            // A class mismatch ends the loop, and with it this thread, after replying "not ok".
            if (!s.equals (execClass.getName ())) {
               osw.write ("not ok\n".getBytes ()); //$NON-NLS-1$
               break;
            } else {
               osw.write ("ok\n".getBytes ()); //$NON-NLS-1$
            }
            u = br.readLine ();
            System.out.println ("Primary ("+user+"): I heard a user: "+u); //$NON-NLS-1$ //$NON-NLS-2$
            // The primary echoes its own user before comparing, so the client can detect a
            // mismatch. A different user also ends the loop.
            osw.write ((user+"\n").getBytes ()); //$NON-NLS-1$
            if (!u.equals (user)) break;
            
            // Same class and same user: read the launch arguments
            i = Integer.parseInt (br.readLine ());
            System.out.println ("Primary ("+user+"): I heard a number: "+i); //$NON-NLS-1$ //$NON-NLS-2$
            String args[] = new String [i];
            for (int index = 0; index < args.length; index++) {
               args[index] = br.readLine ();
               System.out.println ("Primary ("+user+"): args["+index+"]="+args[index]); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            }
            osw.write ("ok\n".getBytes ()); //$NON-NLS-1$
            
            // Launches that arrive while the application is closing end the loop, so no new window
            // is opened.
            if (WindowManager.systemClosing) break;
            
            
            osw.write ("ok\n".getBytes ()); //$NON-NLS-1$
            osw.close ();
            br.close ();
            
            String t[] = args;
            if (t == null) t = new String [0];
            Class c[] = new Class[] {t.getClass ()};
            // execClass must have a public constructor taking a String[]; getConstructor finds
            // only public constructors.
            Constructor mainConstructor = execClass.getConstructor (c);
            // Launch a new instance of the application class with the received arguments
            System.out.println ("Primary ("+user+"): I tried to close up this socket and invoke a constructor..."); //$NON-NLS-1$ //$NON-NLS-2$
            System.out.println ("Primary ("+user+"): results.length: "+args.length); //$NON-NLS-1$ //$NON-NLS-2$
            System.out.println (mainConstructor);
            // The new instance is built on this accept thread. The loop then waits for the next
            // launch.
            mainConstructor.newInstance (new Object[] {args});
         }
         catch (SocketException ex) {
            if (!WindowManager.isTryingToQuit ()) {
               System.out.println ("ex: "+ex); //$NON-NLS-1$
               MessageDialog.showErrorDialog (null, "Critial Error", "A critical error occured during launch: "+ex.getMessage ()); //$NON-NLS-1$ //$NON-NLS-2$
               System.exit (1);
               break;
            }
         }
         catch (Exception ex) {
            // Other failures are printed unless a quit is under way, and the loop goes on to the
            // next connection.
            if (!WindowManager.isTryingToQuit ()) {
               System.out.println ("ex: "+ex); //$NON-NLS-1$
               ex.printStackTrace ();
            }
         }
      }
   }
   
   /**
    * The port is 49995 plus the sum of the name's character codes. For "App", 65 + 112 + 112 =
    * 289, so the port is 50284.
    */
   private static int getDefaultPort (String app) {
      int def = 49995;
      
      for (int i = 0; i < app.length (); i++) {
         char c = app.charAt (i);
         def += (int)c;
      }
      
      return def;
   }
   
   /**
    * Applies the system look and feel before the error dialog is shown. Any failure here is
    * ignored.
    */
   private static void setLookAndFeel () {
      try {
         String lf = UIManager.getSystemLookAndFeelClassName ();
         UIManager.setLookAndFeel (lf);
      } catch (Throwable t) { /* Unable to Change LAF */ }
   }

}
