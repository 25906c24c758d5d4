package com.t4l.doc;

/**
 * Thrown by JVMConsolidator when the program on the other end of its port is not the same
 * program of the same user.
 */
public class ConsolidatorException extends Exception {

   /**
    * The message is the only detail carried; no cause is kept.
    */
   public ConsolidatorException(String msg) {
      super(msg);
   }

}
