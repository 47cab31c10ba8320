/*
 * Configuration exception type for this rule package, offering message, cause and
 * message-plus-cause constructors that pass each argument straight to ConfigurationException.
 */
package com.seldevia.cis.yvv.internal.metadata.rule;

import com.seldevia.cis.shared.config.ConfigurationException;

public class MERuleDefinitionException extends ConfigurationException
{
    public MERuleDefinitionException(String message)
    {
        super(message);
    }

    public MERuleDefinitionException(Throwable cause)
    {
        super(cause);
    }

    public MERuleDefinitionException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
