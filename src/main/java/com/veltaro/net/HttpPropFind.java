/*
 * Apache HttpClient request that sends the PROPFIND method with an XML content type, naming the
 * method through getMethod.
 */
package com.veltaro.net;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * Richiesta HTTP PROPFIND.
 */
public class HttpPropFind extends HttpEntityEnclosingRequestBase
{

   public final static String METHOD_NAME = "PROPFIND";

   /**
    * URI.create throws IllegalArgumentException for a malformed URI string.
    */
   public HttpPropFind(final String uri)
   {
      this(URI.create(uri));
   }

   public HttpPropFind(final URI uri)
   {
      super();
      setDepth( String.valueOf( "1" )  );
      setURI(uri);
      setHeader("Content-Type", "text/xml; charset=\"utf-8\" ");
   }

   @Override
   public String getMethod()
   {
      return METHOD_NAME;
   }

   // Non imposta alcun header
   public void setDepth( String depth ) {
   }

}
