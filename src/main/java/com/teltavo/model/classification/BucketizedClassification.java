package com.teltavo.model.classification;

import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyAttribute;
import com.teltavo.model.currency.CurrencyValue;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A classification that puts the assets of a source attribute into buckets by value, on the
 * source attribute's date. The scheme is the root, named after the classification, with one leaf
 * per bucket on the level {@value #BUCKET_LEVEL_NAME}; each asset belongs to its bucket with
 * weight 1.
 * <p>
 * Currency values are converted to the input's base currency with the exchange rate attribute,
 * which gives for each currency the units of that currency per unit of a common reference
 * currency. Assets whose value is missing or cannot be converted are left out.
 */
public class BucketizedClassification extends Classification {
    private static final long serialVersionUID = 1L;

    public static final String BUCKET_LEVEL_NAME = "Bucket";

    private final BucketizedClassificationInput bucketizedClassificationInput;
    private final Attribute<?> sourceAttribute;
    private final CurrencyAttribute exchangeRate;

    /**
     * @param exchangeRate required when the source attribute holds currency values, else may be
     *            null
     * @param full false for a header without constituents
     * @throws IllegalArgumentException when currency values cannot be converted for lack of a base
     *             currency or exchange rate, or when a CUTOFF or EQUAL source value is not numeric
     */
    public BucketizedClassification(BucketizedClassificationInput input, Attribute<?> sourceAttribute,
            CurrencyAttribute exchangeRate, boolean full) {
        this(input, sourceAttribute, exchangeRate, full, assignBuckets(input, sourceAttribute, exchangeRate));
    }

    private BucketizedClassification(BucketizedClassificationInput input, Attribute<?> sourceAttribute,
            CurrencyAttribute exchangeRate, boolean full, Map<String, List<Asset>> buckets) {
        super(input.getName(), input.getDescription(), sourceAttribute.getDate(),
                buildScheme(input, sourceAttribute, buckets),
                full ? buildConstituents(input, sourceAttribute, buckets) : null, input.getTags());
        this.bucketizedClassificationInput = input;
        this.sourceAttribute = sourceAttribute;
        this.exchangeRate = exchangeRate;
    }

    public BucketizedClassificationInput getBucketizedClassificationInput() {
        return bucketizedClassificationInput;
    }

    public Attribute<?> getSourceAttribute() {
        return sourceAttribute;
    }

    public CurrencyAttribute getExchangeRate() {
        return exchangeRate;
    }

    private static ClassificationScheme buildScheme(BucketizedClassificationInput input, Attribute<?> source,
            Map<String, List<Asset>> buckets) {
        Map<ClassificationNode, Double> leaves = new LinkedHashMap<>();
        for (String bucket : buckets.keySet()) {
            leaves.put(new ClassificationNode(bucket, bucket, bucket), 1.0);
        }
        ClassificationNode root = new ClassificationNode(input.getName(), input.getDescription(), input.getName(), leaves);
        return new ClassificationScheme(input.getName(), input.getDescription(), source.getDate(), root,
                Collections.singletonList(BUCKET_LEVEL_NAME), input.getTags());
    }

    private static Map<ClassificationNode, Attribute<Double>> buildConstituents(BucketizedClassificationInput input,
            Attribute<?> source, Map<String, List<Asset>> buckets) {
        Map<ClassificationNode, Attribute<Double>> constituents = new LinkedHashMap<>();
        for (Map.Entry<String, List<Asset>> bucketEntry : buckets.entrySet()) {
            String bucket = bucketEntry.getKey();
            Attribute<Double> members = Attribute.getDoubleInstance(input.getName() + "." + bucket, bucket,
                    source.getDate(), UnitType.NUMBER);
            for (Asset asset : bucketEntry.getValue()) {
                members.put(asset, 1.0);
            }
            constituents.put(new ClassificationNode(bucket, bucket, bucket), members);
        }
        return constituents;
    }

    /**
     * Maps each bucket name, in bucket order, to its assets. Every named bucket is present, even
     * when empty.
     */
    private static Map<String, List<Asset>> assignBuckets(BucketizedClassificationInput input,
            Attribute<?> source, CurrencyAttribute exchangeRate) {
        Preconditions.checkArgument(source != null, "Source attribute cannot be null");
        Map<Asset, Object> values = new LinkedHashMap<>();
        for (Map.Entry<Asset, ?> entry : source.entrySet()) {
            Object value = toComparable(entry.getValue(), input.getBaseCurrency(), exchangeRate);
            if (value != null) {
                values.put(entry.getKey(), value);
            }
        }
        Map<String, List<Asset>> buckets = new LinkedHashMap<>();
        switch (input.getRule()) {
            case UNIQUE:
                assignUnique(input.getBucketNamesPrefix(), values, buckets);
                break;
            case EQUAL:
                assignEqual(input.getBucketNames(), numbers(values), buckets);
                break;
            case CUTOFF:
                assignCutOff(input.getBucketNames(), input.getCutOffValues(), numbers(values), buckets);
                break;
            default:
                throw new IllegalArgumentException("Unsupported bucketizer rule " + input.getRule());
        }
        return buckets;
    }

    private static void assignUnique(String prefix, Map<Asset, Object> values, Map<String, List<Asset>> buckets) {
        Map<Object, List<Asset>> byValue = new TreeMap<>(new Comparator<Object>() {
            @Override
            public int compare(Object a, Object b) {
                if (a instanceof Double && b instanceof Double) {
                    return Double.compare((Double) a, (Double) b);
                }
                return String.valueOf(a).compareTo(String.valueOf(b));
            }
        });
        for (Map.Entry<Asset, Object> entry : values.entrySet()) {
            List<Asset> assets = byValue.get(entry.getValue());
            if (assets == null) {
                assets = new ArrayList<>();
                byValue.put(entry.getValue(), assets);
            }
            assets.add(entry.getKey());
        }
        for (Map.Entry<Object, List<Asset>> entry : byValue.entrySet()) {
            buckets.put((prefix == null ? "" : prefix) + format(entry.getKey()), entry.getValue());
        }
    }

    /**
     * Ranks the assets by value (ties by symbol) and cuts the ranking into equal parts; with m
     * assets and n buckets, the asset of rank r goes to bucket r * n / m.
     */
    private static void assignEqual(List<String> names, Map<Asset, Double> values, Map<String, List<Asset>> buckets) {
        List<Map.Entry<Asset, Double>> ranked = new ArrayList<>(values.entrySet());
        Collections.sort(ranked, new Comparator<Map.Entry<Asset, Double>>() {
            @Override
            public int compare(Map.Entry<Asset, Double> a, Map.Entry<Asset, Double> b) {
                int result = Double.compare(a.getValue(), b.getValue());
                return result != 0 ? result : String.valueOf(a.getKey().getSymbol()).compareTo(
                        String.valueOf(b.getKey().getSymbol()));
            }
        });
        int bucketCount = names.size();
        List<List<Asset>> members = emptyBuckets(bucketCount);
        for (int rank = 0; rank < ranked.size(); rank++) {
            members.get((int) ((long) rank * bucketCount / ranked.size())).add(ranked.get(rank).getKey());
        }
        fill(names, members, buckets);
    }

    private static void assignCutOff(List<String> names, List<Double> cutOffs, Map<Asset, Double> values,
            Map<String, List<Asset>> buckets) {
        List<List<Asset>> members = emptyBuckets(names.size());
        for (Map.Entry<Asset, Double> entry : values.entrySet()) {
            int bucket = 0;
            while (bucket < cutOffs.size() && entry.getValue() > cutOffs.get(bucket)) {
                bucket++;
            }
            members.get(bucket).add(entry.getKey());
        }
        fill(names, members, buckets);
    }

    private static List<List<Asset>> emptyBuckets(int count) {
        List<List<Asset>> members = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            members.add(new ArrayList<Asset>());
        }
        return members;
    }

    private static void fill(List<String> names, List<List<Asset>> members, Map<String, List<Asset>> buckets) {
        for (int i = 0; i < names.size(); i++) {
            buckets.put(names.get(i), members.get(i));
        }
    }

    private static Map<Asset, Double> numbers(Map<Asset, Object> values) {
        Map<Asset, Double> numbers = new LinkedHashMap<>();
        for (Map.Entry<Asset, Object> entry : values.entrySet()) {
            Preconditions.checkArgument(entry.getValue() instanceof Double,
                    "Value %s of asset %s is not numeric", entry.getValue(), entry.getKey());
            numbers.put(entry.getKey(), (Double) entry.getValue());
        }
        return numbers;
    }

    /**
     * Numbers become doubles (NaN is dropped), currency values doubles in the base currency, and
     * other values stay as they are.
     */
    private static Object toComparable(Object value, Currency baseCurrency, CurrencyAttribute exchangeRate) {
        if (value instanceof CurrencyValue) {
            Preconditions.checkArgument(baseCurrency != null && exchangeRate != null,
                    "Currency values need a base currency and an exchange rate");
            return exchangeRate.convert((CurrencyValue) value, baseCurrency);
        }
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            return Double.isNaN(number) ? null : number;
        }
        return value;
    }

    private static String format(Object value) {
        if (value instanceof Double) {
            double number = (Double) value;
            if (number == Math.rint(number) && Math.abs(number) < 1e15) {
                return String.valueOf((long) number);
            }
        }
        return String.valueOf(value);
    }
}
