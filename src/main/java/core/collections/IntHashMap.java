/*
 * Maps int keys to objects in two parallel arrays using linear probing, where key 0x7FFFFFFF marks
 * a never-used slot and DELETED marks a removed one. put first clears any old entry through
 * remove, takes the first free or removed slot, and grows the table by re-putting every live key.
 * get and remove walk the probe chain until they reach the key or a never-used slot.
 */
package core.collections;

import core.AssetCache;

/**
 * Open-addressing int -> Object map with linear probing.
 *
 * <p>Capacity is always a prime; when the entry count reaches {@code maxEntries}
 * the table is rebuilt at the next prime above twice the capacity.
 * Removal marks the slot with {@link #DELETED} so probe chains stay intact.
 */
public final class IntHashMap {
    private static final int DELETED = 0x7FFFFFFE;

    public IntHashMap(int initialCapacity) {
        // Starts at 47 slots, which is already prime, so the first rebuild comes at 37 entries.
        capacity_ = nextPrime(47);
        maxEntries = capacity_ - 10;
        keys = new int[capacity_];
        AssetCache.fill(keys, 0x7FFFFFFF);
        values = new Object[capacity_];
    }

    private int nextPrime(int start) {
        int prime = start;
        while (true) {
            boolean isPrime = true;
            for (int j = 2; j < prime; j++) {
                if (prime % j == 0) {
                    isPrime = false;
                    break;
                }
            }
            if (isPrime) {
                return prime;
            }
            prime++;
        }
    }

    private int indexFor(int key) {
        // Example with capacity 47: key 100 and key -53 both give slot 6, so whichever is inserted
        // second probes on to slot 7.
        int k = key < 0 ? -key : key;
        return k % capacity_;
    }

    public final void put(int key, Object value) {
        // the key may sit past a removed slot that the probe below stops at
        remove(key);
        int index = indexFor(key);
        // Stops at the first slot holding DELETED or the empty marker, so removed slots get
        // reused; any key below DELETED is a live entry.
        while (keys[index] != key && keys[index] < DELETED) {
            index = (index + 1) % capacity_;
        }
        size++;
        keys[index] = key;
        values[index] = value;
        if (size < maxEntries) {
            return;
        }

        int oldCap = capacity_;
        // From 47 slots, nextPrime(94) gives 97 and a new limit of 87; size is reset because each
        // re-put counts its entry again.
        capacity_ = nextPrime(capacity_ << 1);
        maxEntries = capacity_ - 10;
        int[] oldKeys = keys;
        keys = new int[capacity_];
        AssetCache.fill(keys, 0x7FFFFFFF);
        Object[] oldValues = values;
        values = new Object[capacity_];
        size = 0;
        for (int i = 0; i < oldCap; i++) {
            int k;
            if ((k = oldKeys[i]) < DELETED) {
                put(k, oldValues[i]);
            }
        }
    }

    public final Object get(int key) {
        int index = indexFor(key);
        int probes = 0;
        // Removed slots do not end the walk, only never-used ones do; the probe counter ends it
        // when no never-used slot is left.
        while (keys[index] != key && keys[index] != 0x7FFFFFFF) {
            index = (index + 1) % capacity_;
            probes++;
            if (probes > capacity_) {
                return null;
            }
        }
        if (keys[index] == key) {
            return values[index];
        }
        return null;
    }

    public final Object remove(int key) {
        int index = indexFor(key);
        int probes = 0;
        while (keys[index] != key && keys[index] != 0x7FFFFFFF) {
            index = (index + 1) % capacity_;
            probes++;
            if (probes > capacity_) {
                return null;
            }
        }
        if (keys[index] == key) {
            Object old = values[index];
            values[index] = null;
            keys[index] = DELETED;
            size--;
            return old;
        }
        return null;
    }

    private int capacity_;
    private int size;
    private int maxEntries;
    private int[] keys;
    private Object[] values;
}
