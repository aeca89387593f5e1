/*
 * Filters on a set of codes: setCode splits a comma list into the set, and apply accepts any code
 * when no set exists and otherwise only codes in the set.
 */
package mirevel.engine.tags.action;

import com.google.common.base.Splitter;
import com.google.common.collect.Sets;

import java.util.HashSet;

import mirevel.engine.tags.ContainerAction;

/**
 * IF 排他 设置 codes=XXX,则判断某些 code，
 */
public class BeforeAfter extends ContainerAction {

	private HashSet<String> codes;
	
	/**
	 * Each call replaces the whole set; parts are not trimmed, so "A, B" stores " B".
	 */
	public void setCode(String code) {
		codes = Sets.newHashSet();
		for(String c : Splitter.on(',').split(code)) {
			codes.add(c);
		}
	}
	
	/** 判断code是否适用
	 * 无code,　适用所有; 有code, 则判断 
	 */
	public boolean apply(String code) {
		if(codes != null && !codes.contains(code)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("BeforeAfter [");
		if (codes != null) {
			builder.append("codes=").append(codes);
		}
		builder.append("]");
		return builder.toString();
	}
}
