package com.torvelia.robosuite.api.java.repository.io.xml;

/**
 * Unsupported public id of the xml doc
 */
public class InvalidPublicIdException extends Exception {

   /**
    * Thrown when a document's DTD system id has no registered upgrader.
    */
   public InvalidPublicIdException(String message)
   {
       super(message);
   }

}
