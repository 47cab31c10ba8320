package com.seldevia.cis.service.server;

/**
 * Content factory backed by an external API.
 */
public interface APIContentFactory
{
}
