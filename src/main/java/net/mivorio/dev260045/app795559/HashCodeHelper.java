package net.mivorio.dev260045.app795559;

import java.lang.reflect.Array;

/**
 * This class is used to make computing the value of the hash code simple
 */
public final class HashCodeHelper {

	public static int combine(int hash, int v) {
		return (37 * hash + v);
	}

	public static int combineHash(int hash, Object obj) {
		if (obj == null) {
			return HashCodeHelper.combine(hash, 0);
		} else {
			if (obj.getClass().isArray()) {
				int sz = Array.getLength(obj);

				for (int i = 0; i < sz; i++) {
					Object o = Array.get(obj, i);
					hash = HashCodeHelper.combineHash(hash, o);
				}

				return hash;
			} else {
				return HashCodeHelper.combine(hash, obj.hashCode());
			}
		}
	}

}
