package com.gallevo.sdk.detection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MedianFilter {
    private int windowSize = 0;

    public MedianFilter(int windowSize) {
        this.windowSize = windowSize;
    }

    /**
     * Returns the median of the given values, or null if the list is null or empty.
     *
     * @param listInput: list of input values
     */
    public static Double median(List<Double> listInput) {
        // Works on a copy, so the caller's list is never reordered, including subLists of a larger
        // list. Example: [7,1,5,3] gives (3+5)/2 = 4.0.
        if (listInput == null || listInput.size() == 0)
            return null;

        List<Double> list = new ArrayList<>(listInput);
        Collections.sort(list);

        if (list.size() % 2 == 0) {
            // even number of elements; return average of two middle elements
            return (list.get(list.size() / 2) + list.get(list.size() / 2 - 1)) / 2;
        } else {
            // odd number of elements; return middle element
            return list.get(list.size() / 2);
        }
    }

    /**
     * Takes every entry; creates a sub-list of windowSize elements starting
     * at the entry; calculates the median of each list
     *
     * @param inputData : array of input list - one element at each offset
     * @return list of median values
     */
    public List<Double> movingMedian(List<Double> inputData) {
        ArrayList<Double> outputData = new ArrayList<>();

        if (windowSize == 0) {
            return outputData;
        }

        // Returns the input list itself, not a copy. inputData must not be null.
        if (inputData.size() < windowSize) {
            return inputData;
        }

        // Yields size - windowSize + 1 medians; for example, 10 values with window 5 give 6.
        for (int i = 0; i <= inputData.size() - windowSize; i++) {
            outputData.add(median(inputData.subList(i, i + windowSize)));
        }

        // For the first and last k/2 elements
        for (int i=0; i<windowSize/2; i++) {
            outputData.add(0, outputData.get(0));
            outputData.add(outputData.size()-1, outputData.get(outputData.size()-1));
        }
        return outputData;
    }
}
