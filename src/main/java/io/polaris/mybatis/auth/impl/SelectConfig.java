/*
 * Column-name sets kept sorted in natural order; ConcurrentSkipListSet rejects null entries and
 * allows concurrent updates.
 */
package io.polaris.mybatis.auth.impl;

import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import lombok.Data;

@Data
public class SelectConfig {
	private Set<String> includeColumns = new ConcurrentSkipListSet<>();
	private Set<String> excludeColumns = new ConcurrentSkipListSet<>();
}
