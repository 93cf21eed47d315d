/*
 * Declares one operation that turns a map of string parameters into a result map.
 */
package org.talend.ipaas.rt.flow.controller;

import java.util.Map;

public interface ConnectionProcessor {

    Map<String, String> process(Map<String, String> params);
}
