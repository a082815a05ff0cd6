/*
 * Parses the bundled mcus.txt into a set of Mcu objects on the first call to getSupportedMcus, and
 * caches the set in one shared instance. Each line that is not blank and not a # comment gives one
 * Mcu, with its Cpu list and each CPU's Core list. Access is synchronized, so concurrent first
 * calls parse only once, and later calls return the cached set.
 */
package com.st.stm32cube.ide.mcu.productdb;

import com.st.stm32cube.ide.mcu.productdb.core.Core;
import com.st.stm32cube.ide.mcu.productdb.core.Cpu;
import com.st.stm32cube.ide.mcu.productdb.core.Mcu;
import com.st.stm32cube.ide.mcu.productdb.core.Serie;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The product database: the supported MCUs, read from mcus.txt beside this class. Each line is
 * {@code refName;name;serie;cpus}, the CPUs separated by "|", each {@code id:processor:core ids}
 * with the core ids separated by ",".
 */
public final class MCUProductDbResources {

	private static final MCUProductDbResources INSTANCE = new MCUProductDbResources();

	private Set<Mcu> fMcus;

	private MCUProductDbResources() {
	}

	public static MCUProductDbResources getInstance() {
		return INSTANCE;
	}

	public synchronized Set<Mcu> getSupportedMcus() {
		if (fMcus == null) {
			Map<String, Serie> series = new HashMap<>();
			Set<Mcu> mcus = new LinkedHashSet<>();
			try (InputStream in = getClass().getResourceAsStream("mcus.txt"); //$NON-NLS-1$
					BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
				for (String line : reader.lines().filter(l -> !l.isBlank() && !l.startsWith("#")) //$NON-NLS-1$
						.collect(Collectors.toList())) {
					String[] fields = line.split(";"); //$NON-NLS-1$
					List<Cpu> cpus = new ArrayList<>();
					// For example, the field c1:p:0,1|c2:q:2 gives two CPUs: c1 with cores 0 and
					// 1, and c2 with core 2.
					for (String cpu : fields[3].split("\\|")) { //$NON-NLS-1$
						String[] parts = cpu.split(":"); //$NON-NLS-1$
						cpus.add(new Cpu(parts[0], parts[1],
								Arrays.stream(parts[2].split(",")).map(Core::new).collect(Collectors.toList()))); //$NON-NLS-1$
					}
					// computeIfAbsent keeps one Serie object per serie name across all lines. The
					// LinkedHashSet keeps file order, and because Mcu does not override equals,
					// duplicate lines still add separate entries.
					mcus.add(new Mcu(fields[0], fields[1], series.computeIfAbsent(fields[2], Serie::new), cpus));
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			// The cache is set only after the whole file parses, so a read failure leaves it null
			// and the next call tries again.
			fMcus = mcus;
		}
		return fMcus;
	}
}
