package com.lorsavia.android.ScienceMagazine.service.operations;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * An implementation of java.util.Map that holds a number of recently-used SoftReference objects. Getting a value from
 * the cache puts it on the recently-used list, pushing the oldest recently-used item off the end. References are
 * stored in SoftReference objects, so this does not guarantee that anything will be held, but it is more likely to have
 * items available in memory.
 */

public class ImageCache<K, V> extends AbstractMap<K, V> {

  /**
   * SoftReference that stores the cache key so the associated entry can be purged from the hashmap.
   */
  private static class SoftEntry<K, V> extends SoftReference<V> {
    /**
     * The reference cannot report its own key, so the key is stored here; expungeStaleEntries uses
     * it to drop the map entry once the value has been collected.
     */
    private final K key;

    private SoftEntry(K key, V value, ReferenceQueue<V> queue) {
      super(value, queue);
      this.key = key;
    }
  }

  /** maximum number of items on the recently used list */
  private final int capacity;

  /** mapping of keys to SoftReference objects holding cache data */
  private final Map<K, SoftEntry<K, V>> entries = new HashMap<K, SoftEntry<K, V>>();

  /** list of recently referenced items */
  private final LinkedList<V> recentlyUsed = new LinkedList<V>();

  /** queue with references to cache data that can be garbage collected */
  private final ReferenceQueue<V> referenceQueue = new ReferenceQueue<V>();

  /**
   * Create an ImageCache that keeps track of entries in an internal recently-used list.
   * 
   * @param capacity the size of the recently-used list
   */
  public ImageCache(int capacity) {
    super();
    this.capacity = capacity;
  }

  /**
   * Create an ImageCache with a recently-used list of one entry.
   */
  public ImageCache() {
    this(1);
  }

  @Override
  public V get(Object key) {
    return get(key, true);
  }

  @SuppressWarnings("unchecked")
  public V get(Object key, boolean releaseLeastUsed) {
    // A capacity of zero or less turns off the recently-used list. containsKey passes false so
    // that a lookup does not count as a use.
    boolean checkCapacity = releaseLeastUsed && capacity > 0;
    V result = null;
    SoftReference<V> entry = entries.get(key);
    if (entry != null) {
      result = entry.get();
      // The value has already been collected, so the mapping is dropped and the key no longer
      // reads as present.
      if (result == null) {
        entries.remove(key);
      } else if (checkCapacity) {
        // The list holds strong references, so a value cannot be collected while it is among the
        // last capacity hits. The same value may appear more than once. With the default capacity
        // of 1, only the most recent hit is pinned.
        recentlyUsed.addFirst(result);
        if (recentlyUsed.size() > capacity) {
          if (recentlyUsed.size() > 0) {
            recentlyUsed.removeLast();
          }
        }
      }
    }
    return result;
  }

  @Override
  public boolean containsKey(Object key) {
    return get(key, false) != null;
  }

  @SuppressWarnings("unchecked")
  private void expungeStaleEntries() {
    SoftEntry<K, V> sv;
    // Every reference polled here has had its value cleared; its key is dropped unless it has
    // since been stored again under a new reference.
    while ((sv = (SoftEntry<K, V>) referenceQueue.poll()) != null) {
      if (entries.get(sv.key) == sv) {
        entries.remove(sv.key);
      }
    }
  }

  @Override
  public V put(K key, V value) {
    return put(key, value, true);
  }

  public V put(K key, V value, boolean releaseLeastUsed) {
    expungeStaleEntries();
    SoftEntry<K, V> result = entries.put(key, new SoftEntry<K, V>(key, value, referenceQueue));
    // The previous value may already have been collected, in which case null is returned.
    return result != null ? result.get() : null;
  }

  @Override
  public V remove(Object key) {
    expungeStaleEntries();
    SoftReference<V> result = entries.remove(key);
    return result == null ? null : result.get();
  }

  @Override
  public void clear() {
    // Clearing the list drops its strong references, so cached values become collectable.
    recentlyUsed.clear();
    expungeStaleEntries();
    entries.clear();
  }

  @Override
  public int size() {
    // The count can still include entries whose values were cleared but not yet queued.
    expungeStaleEntries();
    return entries.size();
  }

  @Override
  public Set<Entry<K, V>> entrySet() {
    // AbstractMap builds iteration, keySet, values, equals, hashCode and toString on entrySet, so
    // all of them throw here.
    throw new UnsupportedOperationException();
  }
}
