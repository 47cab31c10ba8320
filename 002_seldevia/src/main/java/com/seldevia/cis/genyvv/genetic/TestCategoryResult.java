/*
 * Checks how CategoryResult turns its two rates into one score under each ScorePolicy. For
 * BALANCED, rates of 0.5 and 0.5 give 0.25, which matches their product. The preferring policies
 * score 0.5 when only one rate is halved: the second rate for PREFER_RECALL and the first for
 * PREFER_PRECISION. Every policy treats NaN unevenly: NaN in the first rate scores 0.0, while NaN
 * in the second rate returns the first rate, 0.2.
 */
package com.seldevia.cis.genyvv.genetic;

import com.seldevia.cis.genyvv.GenYVVConfiguration.ScorePolicy;
import com.seldevia.cis.utiltest.GenyvvTestCase;

public class TestCategoryResult extends GenyvvTestCase {
	public void testBalanced() {
		// The category and the integer argument play no part in the score, so null and 0 are
		// enough here.
		assertEquals("perfect",
				1.0,
				new CategoryResult(null, 0, ScorePolicy.BALANCED, 1.0, 1.0).getScore()
		);
		assertEquals("bad",
				0.0,
				new CategoryResult(null, 0, ScorePolicy.BALANCED, 0.0, 0.0).getScore()
		);
		assertEquals("middle",
				0.25,
				new CategoryResult(null, 0, ScorePolicy.BALANCED, 0.5, 0.5).getScore()
		);
		// NaN in the first rate sinks the score to 0.0 even though the second rate is 0.2.
		assertEquals("NaN",
				0.0,
				new CategoryResult(null, 0, ScorePolicy.BALANCED, Double.NaN, 0.2).getScore()
		);
		// NaN in the second rate leaves the score equal to the first rate, 0.2.
		assertEquals("NaN",
				0.2,
				new CategoryResult(null, 0, ScorePolicy.BALANCED, 0.2, Double.NaN).getScore()
		);
	}

	public void testPreferRecall() {
		assertEquals("perfect",
				1.0,
				new CategoryResult(null, 0, ScorePolicy.PREFER_RECALL, 1.0, 1.0).getScore()
		);
		assertEquals("bad",
				0.0,
				new CategoryResult(null, 0, ScorePolicy.PREFER_RECALL, 0.0, 0.0).getScore()
		);
		assertEquals("middle",
				0.5,
				new CategoryResult(null, 0, ScorePolicy.PREFER_RECALL, 1.0, 0.5).getScore()
		);
		assertEquals("NaN",
				0.0,
				new CategoryResult(null, 0, ScorePolicy.PREFER_RECALL, Double.NaN, 0.2).getScore()
		);
		assertEquals("NaN",
				0.2,
				new CategoryResult(null, 0, ScorePolicy.PREFER_RECALL, 0.2, Double.NaN).getScore()
		);
	}

	public void testPreferPrecision() {
		assertEquals("perfect",
				1.0,
				new CategoryResult(null, 0, ScorePolicy.PREFER_PRECISION, 1.0, 1.0).getScore()
		);
		assertEquals("bad",
				0.0,
				new CategoryResult(null, 0, ScorePolicy.PREFER_PRECISION, 0.0, 0.0).getScore()
		);
		assertEquals("middle",
				0.5,
				new CategoryResult(null, 0, ScorePolicy.PREFER_PRECISION, 0.5, 1.0).getScore()
		);
		assertEquals("NaN",
				0.0,
				new CategoryResult(null, 0, ScorePolicy.PREFER_PRECISION, Double.NaN, 0.2).getScore()
		);
		assertEquals("NaN",
				0.2,
				new CategoryResult(null, 0, ScorePolicy.PREFER_PRECISION, 0.2, Double.NaN).getScore()
		);
	}
}
