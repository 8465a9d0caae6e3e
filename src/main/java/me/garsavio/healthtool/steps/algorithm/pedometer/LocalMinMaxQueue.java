/*
 * Keeps a fixed-size sliding window of samples and answers in constant time whether the middle
 * sample is the window's maximum or minimum. Samples live in a ring buffer of reused items. Each
 * item also sits in an array-based min-heap and max-heap and records its own slot in both. addNorm
 * overwrites the oldest item and restores both heaps by sifting that item, and centerPeakType
 * compares the centre item with the two heap roots by identity, answering only once the window is
 * full.
 */
package me.garsavio.healthtool.steps.algorithm.pedometer;

import me.garsavio.healthtool.steps.algorithm.pedometer.PeakInfo.PeakType;

public class LocalMinMaxQueue {
    /**
     * _bufferIndex is the next ring slot to write. _queueSize counts the items in the heaps and
     * stops growing at _bufferSize.
     */
    private LocalMinMaxItem[] _buffer;
    private int _bufferSize;
    private int _bufferSizeHalf;
    private int _bufferIndex;

    private int _queueSize;
    private LocalMinMaxItem[] _minPriorityQueue;
    private LocalMinMaxItem[] _maxPriorityQueue;

    public LocalMinMaxQueue(int queueSize) {
        _bufferSize = queueSize;
        _bufferSizeHalf = _bufferSize / 2;
        _buffer = new LocalMinMaxItem[_bufferSize];
        _bufferIndex = 0;
        for (int i = 0; i < _bufferSize; i++) {
            _buffer[i] = new LocalMinMaxItem();
        }

        _queueSize = 0;
        _minPriorityQueue = new LocalMinMaxItem[_bufferSize];
        _maxPriorityQueue = new LocalMinMaxItem[_bufferSize];
    }

    public PeakType centerPeakType() {
        if (isFull()) {
            LocalMinMaxItem center = centerItem();
            // Compared by reference, so when several samples share the extreme value only the one
            // at the heap root qualifies. If the centre is the root of both heaps, UP wins because
            // it is tested first.
            if (center == localMaxItem()) {
                return PeakType.UP;
            }

            if (center == localMinItem()) {
                return PeakType.DOWN;
            }
        }

        return PeakType.NONE;
    }

    public void addNorm(float value, long time) {
        LocalMinMaxItem item = _buffer[_bufferIndex];
        item.value = value;
        item.time = time;

        // While the window is filling, the new item takes the next free slot at the end of each
        // heap and can only move up.
        if (_queueSize < _bufferSize) {
            item.minIndex = _queueSize;
            item.maxIndex = _queueSize;

            _queueSize++;

            minPriorityQueueShiftUp(item);
            maxPriorityQueueshiftUp(item);
        } else {
            // The oldest item is overwritten in place, so it may need to move either way in each heap
            minPriorityQueueShiftUp(item);
            minPriorityQueueShiftDown(item);
            maxPriorityQueueshiftUp(item);
            maxPriorityQueueshiftDown(item);
        }

        _bufferIndex++;
        if (_bufferIndex >= _bufferSize) {
            _bufferIndex = 0;
        }
    }

    /**
     * Sifts up by moving a hole: parents with larger values move down into the item's slot and
     * have their minIndex updated, and the item is written once at its final slot. minIndex must
     * hold the item's current slot on entry. For example, value 1 at slot 3 under a parent of 5 at
     * slot 1 sends the parent to slot 3 and leaves the item at 1, unless the root is also larger.
     */
    protected void minPriorityQueueShiftUp(LocalMinMaxItem item) {
        while (item.minIndex >= 1) {
            int parentIdx = (item.minIndex - 1) >> 1;
            LocalMinMaxItem parent = _minPriorityQueue[parentIdx];
            if (item.value < parent.value) {
                _minPriorityQueue[item.minIndex] = parent;
                parent.minIndex = item.minIndex;
                item.minIndex = parentIdx;
            } else {
                break;
            }
        }
        _minPriorityQueue[item.minIndex] = item;
    }

    /**
     * Mirror of minPriorityQueueShiftUp for the max-heap: parents with smaller values move down.
     */
    protected void maxPriorityQueueshiftUp(LocalMinMaxItem item) {
        while (item.maxIndex >= 1) {
            int parentIdx = (item.maxIndex - 1) >> 1;
            LocalMinMaxItem parent = _maxPriorityQueue[parentIdx];
            if (item.value > parent.value) {
                _maxPriorityQueue[item.maxIndex] = parent;
                parent.maxIndex = item.maxIndex;
                item.maxIndex = parentIdx;
            } else {
                break;
            }
        }
        _maxPriorityQueue[item.maxIndex] = item;
    }

    /**
     * Moves the item down while one of its children, at 2i+1 and 2i+2 below _queueSize, is
     * smaller, swapping with the smaller child. It stops on equal values, so ties keep their
     * place.
     */
    protected void minPriorityQueueShiftDown(LocalMinMaxItem item) {
        while (item.minIndex * 2 + 1 < _queueSize) {
            int minIdx = item.minIndex;
            float minValue = item.value;
            int leftIdx = minIdx * 2 + 1;
            LocalMinMaxItem leftChild = _minPriorityQueue[leftIdx];
            if (leftChild.value < minValue) {
                minIdx = leftIdx;
                minValue = leftChild.value;
            }

            if (leftIdx + 1 < _queueSize) {
                LocalMinMaxItem rightChild = _minPriorityQueue[leftIdx + 1];
                if (rightChild.value < minValue) {
                    minIdx = leftIdx + 1;
                }
            }

            if (minIdx == item.minIndex) break;

            LocalMinMaxItem child = _minPriorityQueue[minIdx];
            _minPriorityQueue[item.minIndex] = child;
            child.minIndex = item.minIndex;
            item.minIndex = minIdx;
        }

        _minPriorityQueue[item.minIndex] = item;
    }

    /**
     * Mirror of minPriorityQueueShiftDown for the max-heap, following the larger child.
     */
    protected void maxPriorityQueueshiftDown(LocalMinMaxItem item) {
        while (item.maxIndex * 2 + 1 < _queueSize) {
            int maxIdx = item.maxIndex;
            float maxValue = item.value;
            int leftIdx = maxIdx * 2 + 1;
            LocalMinMaxItem leftChild = _maxPriorityQueue[leftIdx];
            if (leftChild.value > maxValue) {
                maxIdx = leftIdx;
                maxValue = leftChild.value;
            }

            if (leftIdx + 1 < _queueSize) {
                LocalMinMaxItem rightChild = _maxPriorityQueue[leftIdx + 1];
                if (rightChild.value > maxValue) {
                    maxIdx = leftIdx + 1;
                }
            }

            if (maxIdx == item.maxIndex) break;

            LocalMinMaxItem child = _maxPriorityQueue[maxIdx];
            _maxPriorityQueue[item.maxIndex] = child;
            child.maxIndex = item.maxIndex;
            item.maxIndex = maxIdx;
        }
        _maxPriorityQueue[item.maxIndex] = item;
    }

    public boolean isFull() {
        return _queueSize == _bufferSize;
    }

    public LocalMinMaxItem centerItem() {
        LocalMinMaxItem item = null;
        if (isFull()) {
            // _bufferIndex is the next slot to write, i.e. the oldest. E.g. index 2 gives 2 - 4 -
            // 1 + 9 = 6, which has slots 7, 8, 0 and 1 newer and 2 to 5 older than it.
            int center = (_bufferIndex - _bufferSizeHalf - 1);
            if (center < 0) {
                center += _bufferSize;
            }

            item = _buffer[center];
        }
        return item;
    }

    /**
     * The heap roots give the smallest and largest values in the window, or null before the first
     * sample.
     */
    public LocalMinMaxItem localMinItem() {
        return (_queueSize == 0) ? null : _minPriorityQueue[0];
    }

    public LocalMinMaxItem localMaxItem() {
        return (_queueSize == 0) ? null : _maxPriorityQueue[0];
    }

    /**
     * One window sample. minIndex and maxIndex are its current slots in the two heaps and must
     * change only inside the shift methods, or the items and heaps fall out of step.
     */
    public static class LocalMinMaxItem {
        public float value;
        public long time;

        public int minIndex;
        public int maxIndex;
    }
}
