package com.st.stm32cube.ide.mcu.toolchain.ui.tests;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HeadlessTest {

	@Test
	public void placeholder() {
		assertTrue(true);
	}
}
