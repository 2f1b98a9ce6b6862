/*
 * Holds one hint filter condition: a lower-cased field name, a FilterType and a value. It is built
 * either from an operator string mapped onto FilterType or from a FilterType directly. toJson and
 * fromJson turn it into and back from a colon-separated text of field, filter type name, a
 * one-letter value kind and the value.
 */
package kd.bos.xdb.hint;

import com.alibaba.fastjson.JSON;

import java.util.Date;

import kd.bos.xdb.sharding.sql.FilterType;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class HintCondition {
	final String field;
	final FilterType filterType;
	final Object value;

	/**
	 * The operator is trimmed and lower-cased before matching, so " NOT IN " maps to not_in_range.
	 * Any other text throws UnsupportedOperationException. The field must be non-null because it
	 * is lower-cased.
	 */
	public HintCondition(String field, String cp, Object value) {
		this.field = field.toLowerCase();
		this.value = value;
		switch (cp.trim().toLowerCase()) {
		case "=":
			this.filterType = FilterType.eq;
			break;
		case "!=":
			this.filterType = FilterType.not_eq;
			break;
		case ">":
			this.filterType = FilterType.gt;
			break;
		case ">=":
			this.filterType = FilterType.ge;
			break;
		case "<":
			this.filterType = FilterType.lt;
			break;
		case "<=":
			this.filterType = FilterType.le;
			break;
		case "between":
			this.filterType = FilterType.between_and;
			break;
		case "not between":
			this.filterType = FilterType.not_between_and;
			break;
		case "in":
			this.filterType = FilterType.in_range;
			break;
		case "not in":
			this.filterType = FilterType.not_in_range;
			break;
		case "like":
			this.filterType = FilterType.like;
			break;
		case "not like":
			this.filterType = FilterType.not_like;
			break;
		default:
			throw new UnsupportedOperationException("Hint condition not support filter type: " + cp);
		}
	}

	public HintCondition(String field, FilterType filterType, Object value) {
		this.field = field.toLowerCase();
		this.filterType = filterType;
		this.value = value;
	}

	public String getField() {
		return field;
	}

	public FilterType getFilterType() {
		return filterType;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return field + ' ' + filterType.getCP() + ' ' + value;
	}

	/**
	 * The layout is field:filterTypeName:kind:value. Kind is n for a Number, d for a Date stored
	 * as epoch milliseconds, s for a String written raw, and o for anything else written as JSON;
	 * for example field "fid", eq, 5 gives "fid:eq:n:5". The value must be non-null, since its
	 * class is read.
	 */
	String toJson() {
		StringBuilder sb = new StringBuilder(64);
		sb.append(this.field).append(':').append(this.filterType.name()).append(':');
		Class<?> cls = this.value.getClass();
		if (Number.class.isAssignableFrom(cls)) {
			sb.append('n').append(':');
			sb.append(JSON.toJSONString(this.value));
		} else if (Date.class.isAssignableFrom(cls)) {
			sb.append('d').append(':');
			sb.append(((Date) this.value).getTime());
		} else if (cls == String.class) {
			sb.append('s').append(':');
			sb.append(this.value);
		} else {
			sb.append('o').append(':');
			sb.append(JSON.toJSONString(this.value));
		}
		return sb.toString();
	}

	/**
	 * Only the first three colons are split on, so a string value such as "a:b" is kept whole,
	 * while the field and filter type name must not contain ':'. An unknown type name makes
	 * FilterType.valueOf throw.
	 */
	static HintCondition fromJson(String s) {
		Object value;

		int p = s.indexOf(':');
		String field = s.substring(0, p);
		s = s.substring(p + 1);
		p = s.indexOf(':');
		FilterType filterType = FilterType.valueOf(s.substring(0, p));
		s = s.substring(p + 1);
		p = s.indexOf(':');
		String type = s.substring(0, p);
		s = s.substring(p + 1);
		switch (type.charAt(0)) {
		case 's':
			value = s;
			break;
		case 'n':
			value = JSON.parse(s);
			break;
		case 'd':
			value = new Date(Long.parseLong(s));
			break;
		default:
			value = JSON.parse(s);
		}
		return new HintCondition(field, filterType, value);
	}
}
