// Stand-in for the Mozzo reader engine's listener of interactive-component rules (com.melvarex.mozzo.IAC), which
// cannot be had. The stand-in's documents carry no interactive components, so it never evaluates a rule.
package com.melvarex.mozzo.IAC;

public interface MozzoExternalRuleListener {

	/** Called with a rule of an interactive component that the host application must evaluate. */
	void evaluateRule(String rule);
}
