/*
 * Maps a country code to its currency code and gives conversion rates between currencies in a
 * fixed table. getCurrencyFromCountry accepts two- or three-letter codes, converts three-letter
 * ones through the JDK's country list, and falls back to XAF for blank, unknown or currency-less
 * regions. getRate divides the two currencies' units per EUR, so every rate passes through EUR.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.services.CurrencyConverterService;

import java.util.Currency;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Country currencies from the JDK's ISO tables; rates from a fixed table of reference rates per
 * EUR (CFA francs, KMF and CVE are fixed pegs, the others are approximate).
 */
@Service
public class CurrencyConverterServiceImpl implements CurrencyConverterService {

    private static final String DEFAULT_CURRENCY = "XAF";

    /**
     * Keys are upper-case ISO 4217 codes, and a currency absent from the table makes getRate
     * throw.
     */
    private static final Map<String, Double> UNITS_PER_EUR = Map.ofEntries(
            Map.entry("EUR", 1.0),
            Map.entry("XAF", 655.957),
            Map.entry("XOF", 655.957),
            Map.entry("KMF", 491.96775),
            Map.entry("CVE", 110.265),
            Map.entry("USD", 1.08),
            Map.entry("GBP", 0.85),
            Map.entry("CHF", 0.95),
            Map.entry("CAD", 1.47),
            Map.entry("NGN", 1650.0),
            Map.entry("GHS", 16.5),
            Map.entry("KES", 140.0),
            Map.entry("UGX", 4000.0),
            Map.entry("TZS", 2900.0),
            Map.entry("RWF", 1500.0),
            Map.entry("BIF", 3150.0),
            Map.entry("ZMW", 29.0),
            Map.entry("MWK", 1870.0),
            Map.entry("MZN", 69.0),
            Map.entry("CDF", 3050.0),
            Map.entry("GNF", 9300.0),
            Map.entry("SLE", 24.5),
            Map.entry("LRD", 210.0),
            Map.entry("GMD", 75.0),
            Map.entry("MRU", 43.0),
            Map.entry("ETB", 130.0),
            Map.entry("MGA", 4900.0),
            Map.entry("ZAR", 20.0),
            Map.entry("LSL", 20.0),
            Map.entry("MAD", 10.8),
            Map.entry("DZD", 145.0),
            Map.entry("TND", 3.35),
            Map.entry("EGP", 52.0)
    );

    @Override
    public String getCurrencyFromCountry(String countryCode) {
        if (countryCode == null || countryCode.isBlank()) {
            return DEFAULT_CURRENCY;
        }
        String region = countryCode.trim().toUpperCase(Locale.ROOT);
        // Three-letter codes are translated to two-letter ones because Locale.Builder.setRegion
        // accepts only two letters or three digits.
        if (region.length() == 3) {
            region = alpha2Of(region);
        }
        // An unresolved three-letter code makes setRegion throw IllformedLocaleException. A region
        // the JDK has no currency for makes getInstance throw or return null. Each of these ends
        // in the default.
        try {
            Currency currency = Currency.getInstance(new Locale.Builder().setRegion(region).build());
            return currency == null ? DEFAULT_CURRENCY : currency.getCurrencyCode();
        } catch (RuntimeException e) {
            return DEFAULT_CURRENCY;
        }
    }

    @Override
    public double getRate(String from, String to) {
        // Equal codes, ignoring case, return 1.0 at once, even for currencies missing from the
        // table.
        if (from != null && from.equalsIgnoreCase(to)) {
            return 1.0;
        }
        // For example, EUR to XAF gives 655.957 / 1.0 = 655.957, and USD to EUR gives 1.0 / 1.08,
        // about 0.926.
        return unitsPerEur(to) / unitsPerEur(from);
    }

    private static double unitsPerEur(String currency) {
        Double units = currency == null ? null : UNITS_PER_EUR.get(currency.trim().toUpperCase(Locale.ROOT));
        if (units == null) {
            throw new IllegalArgumentException("Taux de change indisponible pour la devise: " + currency);
        }
        return units;
    }

    private static String alpha2Of(String alpha3) {
        // Scans every ISO country and builds a Locale for each candidate. An unknown code is
        // returned unchanged and then fails inside getCurrencyFromCountry's try block.
        for (String alpha2 : Locale.getISOCountries()) {
            if (new Locale.Builder().setRegion(alpha2).build().getISO3Country().equals(alpha3)) {
                return alpha2;
            }
        }
        return alpha3;
    }
}
