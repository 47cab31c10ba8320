package com.seldevia.cis.yvv.internal.metadata.rule;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Regular expression {@link PositionFinder} implementation.
 */
class RegexFinder implements PositionFinder
{
	/**
	 * The regular expression pattern.
	 */
	private final Pattern m_pattern;

	/**
	 * The current matcher created based on the pattern.
	 * <p>Created during {@link #init(TextZone, MEContext)} and used in
	 * {@link #find(int)}, {@link #getMatchStart()} and {@link #getMatchEnd()}.
	 * @see Matcher
	 */
	private Matcher m_matcher;

	/**
	 * Constructor.
	 * @param regex the regular expression
	 * @param ignoreCase whether to ignore case
	 * @throws PatternSyntaxException if regex is not valid.
	 */
	RegexFinder(final String regex, final boolean ignoreCase)
	throws PatternSyntaxException
	{
		// Argument check
		assert (regex != null);

		// Pattern creation flags
		int flags = Pattern.MULTILINE;
		// MULTILINE is always set, so ^ and $ match at every line break in the zone, not only at
		// its ends.
		if (ignoreCase)
		{
			// CASE_INSENSITIVE alone folds only US-ASCII letters; UNICODE_CASE extends the folding
			// to all Unicode letters.
			flags |= Pattern.CASE_INSENSITIVE;
			flags |= Pattern.UNICODE_CASE;
		}

		// Actual pattern creation
		m_pattern = Pattern.compile(regex, flags);
	}

	/**
	 * {@inheritDoc}
	 * @see PositionFinder#init(TextZone, MEContext)
	 */
	public void init(TextZone targetZone, MEContext context)
	{
		// Create a new regular expression matcher around the input character sequence
		m_matcher = m_pattern.matcher(targetZone.toCharSequence());
	}

	/**
	 * {@inheritDoc}
	 * @see PositionFinder#find(int)
	 */
	public boolean find(int fromIndex)
	{
		// init must have run first, since m_matcher is null until then. The sequence starts at the
		// zone start, so fromIndex is zone-relative. Matcher.find(int) resets the matcher and
		// throws IndexOutOfBoundsException if fromIndex is negative or past the zone length.
		return m_matcher.find(fromIndex);
	}

	/**
	 * {@inheritDoc}
	 * @see PositionFinder#getMatchStart()
	 */
	public int getMatchStart()
	{
		// start() and end() throw IllegalStateException unless the last find returned true.
		return m_matcher.start();
	}

	/**
	 * {@inheritDoc}
	 * @see PositionFinder#getMatchEnd()
	 */
	public int getMatchEnd()
	{
		return m_matcher.end();
	}

	/**
	 * {@inheritDoc}
	 * @see PositionFinder#toString()
	 */
	@Override
	public String toString()
	{
		return "{m_pattern=" + m_pattern.toString() + "}";
	}
}
