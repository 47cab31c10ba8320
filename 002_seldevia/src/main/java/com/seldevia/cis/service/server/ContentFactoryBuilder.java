/*
 * Maps a repository type to its configuration and content factory. Every type shares the same DFC
 * properties, but the factory differs. The read-only type gets a NullContentUpdater, the
 * external-storage type gets an updater built for the configured external docbase, and the normal
 * type uses the factory's own constructor.
 */
package com.seldevia.cis.service.server;

import com.seldevia.cis.service.internal.adapter.dfc.DfcContentFactory;
import com.seldevia.cis.service.internal.config.ServerProperty;
import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentUpdater;
import com.seldevia.cis.service.internal.content.NullContentUpdater;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;

public class ContentFactoryBuilder
{
	public static enum ContentRepositoryType
	{
		DOCUMENTUM_REPOSITORY, //normal mode
		DOCUMENTUM_REPOSITORY_READONLY,
		DOCUMENTUM_REPOSITORY_EXTERNAL_STORAGE
	}

	public static CISProperties createProperties(ContentRepositoryType p_type) throws ConfigurationException
	{
		// A null type throws NullPointerException at the switch. The default branch is reached
		// only by an enum constant not listed here.
		switch (p_type)
		{
			case DOCUMENTUM_REPOSITORY:
			case DOCUMENTUM_REPOSITORY_READONLY:
			case DOCUMENTUM_REPOSITORY_EXTERNAL_STORAGE:
				return DfcContentFactory.createProperties();
			default:
				throw new IllegalArgumentException("Unsupported content repository type");
		}
	}

	public static APIContentFactory createContentFactory(ContentRepositoryType p_contentRepositoryType,
	                                                     CISProperties p_props)
			throws ConfigurationException
	{
		try
		{
			switch (p_contentRepositoryType)
			{
				case DOCUMENTUM_REPOSITORY_READONLY:
					return new DfcContentFactory(p_props, new NullContentUpdater());
				case DOCUMENTUM_REPOSITORY_EXTERNAL_STORAGE:
				{
					DfcContentFactory contentRepository = new DfcContentFactory(p_props, createExternalContentUpdater(p_props));
					return contentRepository;
				}
				case DOCUMENTUM_REPOSITORY:
					return new DfcContentFactory(p_props);
				default:
					throw new IllegalArgumentException("Unsupported content repository type");
			}
		}
		catch (ContentException e)
		{
			// ContentException is wrapped so that callers need to handle only
			// ConfigurationException.
			throw new ConfigurationException(e);
		}
	}

	private static ContentUpdater createExternalContentUpdater(CISProperties p_props)
			throws ConfigurationException
	{
		// Properties are validated before EXTERNAL_DOCBASE is read. A null value means the
		// external type was chosen without configuring that docbase, and startup fails.
		ServerProperty.validate(p_props);
		String externalRepository = ServerProperty.EXTERNAL_DOCBASE.getValue(p_props);
		if (externalRepository == null)
		{
			throw new ConfigurationException("external repository not specified, but repository type is external");
		}
		try
		{
			return DfcContentFactory.createContentUpdater(p_props, externalRepository);
		}
		catch (ContentException e)
		{
			throw new ConfigurationException(e);
		}
	}
}
