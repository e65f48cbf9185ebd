/*
 * Checks that each of the four aggregation type names converts to a code and back unchanged, and
 * that a null or unknown name maps to code 0.
 */
package com.selnotor.ketl.trans.step.mtd;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AggregationFieldTest {

	@Test
	public void typeNamesMapToCodesAndBack() {
		AggregationField field = new AggregationField();
		for (String name : new String[] { "MTD", "QTD", "YTD", "MAT" }) {
			field.setAggregationType(AggregationField.getAggregationType(name));
			assertEquals(name, field.getAggregationTypeName());
		}
		assertEquals(0, AggregationField.getAggregationType(null));
		assertEquals(0, AggregationField.getAggregationType("WTD"));
	}
}
