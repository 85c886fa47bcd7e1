package com.melravo.sdk.mediation;

/**
 * Value holder for a reward's name and amount, both kept as strings.
 */
public class Reward {
    private String name;
    private String amount;

    public Reward() {
    }

    public String getAmount() {
        return amount;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // For example, a reward named "coins" with amount "10" prints Reward{name='coins',
        // amount='10'}.
        return ("Reward{name='" + name + '\'' + ", amount='" + amount + '\'' + '}');
    }

    public Reward(String name, String amount) {
        this.name = name;
        this.amount = amount;
    }
}
