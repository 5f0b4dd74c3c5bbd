// Stand-in for the support library's ArraySet (not in the served release): a plain Set.
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E> {
}
