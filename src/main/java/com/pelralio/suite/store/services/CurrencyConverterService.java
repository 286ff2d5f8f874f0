package com.pelralio.suite.store.services;

/**
 * Currency of a country and exchange rates between currencies, used to price subscriptions
 * (set in EUR) in the customer's currency.
 */
public interface CurrencyConverterService {

    /** ISO 4217 code of the country's currency (country as ISO alpha-2 or alpha-3); XAF when unknown. */
    String getCurrencyFromCountry(String countryCode);

    /** Units of {@code to} for one unit of {@code from}. */
    double getRate(String from, String to);
}
