/*
 * Checks that GenerationResult keeps a bounded, best-first list of CategoryResults. The ten
 * fixtures share one category and the BALANCED policy. Their first rate steps from 0.0 to 0.9
 * while the second stays 1.0, so the expected order ranks them by index. The list from getResults
 * is fetched once and reread after each addResult, so it reflects later additions. The second
 * argument of the constructor caps the list: once full, a better result pushes out the lowest.
 */
package com.seldevia.cis.genyvv.genetic;

import com.seldevia.cis.genyvv.GenYVVConfiguration;
import com.seldevia.cis.genyvv.genetic.taxonomy.GeneticCategory;
import com.seldevia.cis.genyvv.genetic.taxonomy.Threshold;
import com.seldevia.cis.genyvv.taxonomy.CategoryIdentifier;
import com.seldevia.cis.genyvv.taxonomy.DefaultCategoryIdentifier;
import com.seldevia.cis.utiltest.GenyvvTestCase;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TestGenerationResult extends GenyvvTestCase {
	private static final CategoryResult R0;
	private static final CategoryResult R1;
	private static final CategoryResult R2;
	private static final CategoryResult R3;
	private static final CategoryResult R4;
	private static final CategoryResult R5;
	private static final CategoryResult R6;
	private static final CategoryResult R7;
	private static final CategoryResult R8;
	private static final CategoryResult R9;
	static {
		CategoryIdentifier ID = new DefaultCategoryIdentifier(1, true);
		// A threshold of 0 serves as both candidate and target, so all ten results share one
		// simple category.
		Threshold threshold = new Threshold(0);
		GeneticCategory category = new GeneticCategory(ID, "Name", threshold, threshold, null, null, null);
		GenYVVConfiguration.ScorePolicy policy = GenYVVConfiguration.ScorePolicy.BALANCED;

		R0 = new CategoryResult(category, 0, policy, 0.0, 1.0);
		R1 = new CategoryResult(category, 0, policy, 0.1, 1.0);
		R2 = new CategoryResult(category, 0, policy,  0.2, 1.0);
		R3 = new CategoryResult(category, 0, policy,  0.3, 1.0);
		R4 = new CategoryResult(category, 0, policy,  0.4, 1.0);
		R5 = new CategoryResult(category, 0, policy,  0.5, 1.0);
		R6 = new CategoryResult(category, 0, policy,  0.6, 1.0);
		R7 = new CategoryResult(category, 0, policy,  0.7, 1.0);
		R8 = new CategoryResult(category, 0, policy,  0.8, 1.0);
		R9 = new CategoryResult(category, 0, policy,  0.9, 1.0);
	}

	public void testSize() {
		CategoryIdentifier ID = new DefaultCategoryIdentifier(1, true);
		// Capacity 5: the size grows by one per add up to 5, then stays at 5 however many more
		// results arrive.
		GenerationResult result = new GenerationResult(ID, 5);
		List<CategoryResult> list = result.getResults();

		assertEquals("empty", 0, list.size());
		result.addResult(R0);
		assertEquals("size 0", 1, list.size());
		result.addResult(R2);
		assertEquals("size 1", 2, list.size());
		result.addResult(R1);
		assertEquals("size 2", 3, list.size());
		result.addResult(R4);
		assertEquals("size 3", 4, list.size());
		result.addResult(R3);
		assertEquals("size 4", 5, list.size());
		result.addResult(R6);
		assertEquals("size 5", 5, list.size());
		result.addResult(R5);
		assertEquals("size 6", 5, list.size());
		result.addResult(R9);
		assertEquals("size 7", 5, list.size());
		result.addResult(R7);
		assertEquals("size 8", 5, list.size());
		result.addResult(R8);
		assertEquals("size 9", 5, list.size());
	}

	public void testOrder() {
		CategoryIdentifier ID = new DefaultCategoryIdentifier(1, true);
		// Capacity 4 so eviction starts at the fifth add.
		GenerationResult result = new GenerationResult(ID, 4);
		List<CategoryResult> list = result.getResults();
		assertEquals("empty", Collections.emptyList(), list);

		result.addResult(R0);
		assertEquals("order 0", Arrays.asList(new CategoryResult[] {R0}), list);
		result.addResult(R2);
		assertEquals("order 1", Arrays.asList(new CategoryResult[] {R2, R0}), list);
		result.addResult(R1);
		assertEquals("order 2", Arrays.asList(new CategoryResult[] {R2, R1, R0}), list);
		result.addResult(R4);
		assertEquals("order 3", Arrays.asList(new CategoryResult[] {R4, R2, R1, R0}), list);
		// The list is full, so adding R3 inserts it in rank and drops R0, the lowest.
		result.addResult(R3);
		assertEquals("order 4", Arrays.asList(new CategoryResult[] {R4, R3, R2, R1}), list);
		// R8 goes to the front and R1 falls off the end.
		result.addResult(R8);
		assertEquals("order 5", Arrays.asList(new CategoryResult[] {R8, R4, R3, R2}), list);
		result.addResult(R5);
		assertEquals("order 6", Arrays.asList(new CategoryResult[] {R8, R5, R4, R3}), list);
		result.addResult(R9);
		assertEquals("order 7", Arrays.asList(new CategoryResult[] {R9, R8, R5, R4}), list);
		result.addResult(R6);
		assertEquals("order 8", Arrays.asList(new CategoryResult[] {R9, R8, R6, R5}), list);
		result.addResult(R7);
		assertEquals("order 9", Arrays.asList(new CategoryResult[] {R9, R8, R7, R6}), list);
		// R5 ranks below R6, the current lowest of a full list, so adding it again leaves the list
		// as it was.
		result.addResult(R5);
		assertEquals("order 9", Arrays.asList(new CategoryResult[] {R9, R8, R7, R6}), list);
	}
}
