package com.seldevia.cis.yvv.internal.metadata.rule;

import com.seldevia.cis.yvv.internal.metadata.extracted.ExtractedMetadataImpl;
import com.seldevia.cis.yvv.internal.metadata.extractor.MetadataExtractionException;
import com.seldevia.cis.yvv.metadata.ExtractedMetadataKey;
import com.seldevia.cis.yvv.metadata.ExtractedMetadataValue;

import java.util.Collection;

/**
 * Rule for setting extracted metadata values on {@link DocMetadataSet} objects.
 */
class SetMetadataRule extends MERule
{
	/**
	 * The metadata key to use.
	 */
	private final ExtractedMetadataKey m_key;

	/**
	 * The rule deciding the value of the metadata.
	 */
	private final MERule               m_subRule;

	/**
	 * Constructor.
	 * @param key the metadata key
	 * @param subRule the child rule producing the metadata values
	 */
	SetMetadataRule(final ExtractedMetadataKey key, final MERule subRule)
	{
		// Argument check
		assert (key != null);
		assert (subRule != null);

		// Initialize the member fields
		m_key = key;
		m_subRule = subRule;
	}

	/**
	 * {@inheritDoc}
	 * @see MERule#doProcess(TextZone, MEContext)
	 */
	@Override
	protected MERuleResult doProcess(final TextZone target, final MEContext context)
	throws MetadataExtractionException
	{
		// The sub-rule always runs, even when its result is later discarded.
		final MERuleResult result = m_subRule.process(target, context);

		// NULL is a shared sentinel compared by identity. A no-match sets no metadata, and the
		// result is returned unchanged either way, so parent rules see exactly what the sub-rule
		// produced.
		if (result != MERuleResult.NULL)
		{
			// Create an extracted metadata from key and result value(s)
			final Collection<ExtractedMetadataValue> values = result.getValues();
			final ExtractedMetadataImpl metadata = new ExtractedMetadataImpl(m_key, values);

			// Set the metadata value
			context.getMetadataSet().setMetadata(metadata);
		}

		return result;
	}

	/**
	 * {@inheritDoc}
	 * @see MERule#printFields(int, StringBuilder)
	 */
	@Override
	protected void printFields(final int indent, final StringBuilder printOutput)
	{
		// Indented printing of attributes
		printOutput.append(" m_key=\"").append(m_key).append('\"');
		printOutput.append('\n');
		// The sub-rule prints one indent level deeper, after the line break, so the printed tree
		// shows the nesting.
		m_subRule.print(indent + 1, printOutput);
	}
}
