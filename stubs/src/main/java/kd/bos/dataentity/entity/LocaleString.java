/* Stand-in for the host platform: a text by language key (zh_CN, ...). */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

public class LocaleString extends LinkedHashMap<String, String> {
}
