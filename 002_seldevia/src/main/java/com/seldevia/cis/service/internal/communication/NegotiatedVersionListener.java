package com.seldevia.cis.service.internal.communication;

/**
 * Listen for result of version negotiation.
 */
public interface NegotiatedVersionListener
{
   /**
    * Called with the result of the version negotiation.
    *
    * @param version The negotiated version.
    */
   void setNegotiatedVersion(int version);
}
