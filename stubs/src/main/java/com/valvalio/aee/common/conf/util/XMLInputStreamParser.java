// Stand-in for the AEE platform's XML settings parser: flattens an XML text to a map. An element's
// key (its tag, below its parent's key) holds the attribute named like the tag (the class name);
// its other attributes sit under "key.name", its child elements under "key.child".
package com.valvalio.aee.common.conf.util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class XMLInputStreamParser {

	private XMLInputStreamParser() {
	}

	public static Map<String, String> parseString(String xml) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		Map<String, String> map = new LinkedHashMap<String, String>();
		flatten(root, root.getTagName(), map);
		return map;
	}

	private static void flatten(Element e, String key, Map<String, String> map) {
		map.put(key, e.hasAttribute(e.getTagName()) ? e.getAttribute(e.getTagName()) : null);
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node a = attrs.item(i);
			if (!a.getNodeName().equals(e.getTagName())) {
				map.put(key + "." + a.getNodeName(), a.getNodeValue());
			}
		}
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c instanceof Element) {
				flatten((Element) c, key + "." + ((Element) c).getTagName(), map);
			}
		}
	}
}
