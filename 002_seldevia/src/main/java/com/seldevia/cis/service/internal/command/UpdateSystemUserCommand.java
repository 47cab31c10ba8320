package com.seldevia.cis.service.internal.command;

import com.seldevia.cis.shared.util.SerializationWrapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * "User credentials" command. Carries the system user credentials for a
 * docbase.
 */
public class UpdateSystemUserCommand extends ExecutableCommand
{
    // -- Private members ----------------------------------------------------------

    private final String m_login;

    private final String m_password;

    private final String m_docbaseName;

    // -- Public methods -----------------------------------------------------------

    /**
     * Constructor.
     *
     * @param login docbase login
     * @param password docbase password
     * @param docbaseName docbase name
     */
    public UpdateSystemUserCommand( String login, String password, String docbaseName )
    {
        super();
        // These asserts run only with assertions enabled. Otherwise a null value is accepted and
        // writeUTF throws NullPointerException later.
        assert login != null;
        assert password != null;
        assert docbaseName != null;
        m_login = login;
        m_password = password;
        m_docbaseName = docbaseName;
    }

    /**
     * Processing algorithm.
     *
     * @param commandProcessor processing service
     * @return always null (no response necessary)
     */
    public ResponseCommand process( CommandProcessor commandProcessor )
    {
        commandProcessor.updateSystemUser( this );
        return null;
    }

    /**
     * Returns command login.
     *
     * @return Returns command login
     */
    public String getLogin()
    {
        return m_login;
    }

    /**
     * Returns command password.
     *
     * @return Returns command password
     */
    public String getPassword()
    {
        return m_password;
    }

    /**
     * Returns command docbase name.
     *
     * @return Returns command docbase name
     */
    public String getDocBaseName()
    {
        return m_docbaseName;
    }

    /**
     * Displays command content.
     *
     * @return Returns command content in a String format
     */
    public String toString()
    {
        // Only the docbase name appears in this text; login and password are left out.
        return "User credentials (docBaseName=" + m_docbaseName + ")";
    }

    /**
     * Returns internal command wrapper.
     *
     * @return Returns wrapper for current command
     */
    public SerializationWrapper<? extends InternalCommand> getSerializationWrapper()
    {
        return new InternalSerializationWrapper( this );
    }

    private static class InternalSerializationWrapper extends CommandSerializationWrapper<UpdateSystemUserCommand>
    {
        /**
         * Changing this value breaks Java deserialization of wrappers written with the old value.
         */
        private static final long serialVersionUID = -7964240608113025508L;

        private InternalSerializationWrapper( UpdateSystemUserCommand command )
        {
            super( command );
        }

        protected void writeCommand( UpdateSystemUserCommand command, ObjectOutputStream out ) throws IOException
        {
            // The order is login, password, docbase name, and it must match readCommand exactly.
            // writeUTF limits each string to 65535 encoded bytes.
            out.writeUTF( command.m_login );
            out.writeUTF( command.m_password );
            out.writeUTF( command.m_docbaseName );
        }

        protected UpdateSystemUserCommand readCommand( int commandVersion, long commandId, ObjectInputStream in )
            throws IOException
        {
            // commandVersion is not consulted, so every version reads the same three strings in
            // write order.
            String login = in.readUTF();
            String password = in.readUTF();
            String docsbaseName = in.readUTF();
            return new UpdateSystemUserCommand( login, password, docsbaseName );
        }
    }
}
