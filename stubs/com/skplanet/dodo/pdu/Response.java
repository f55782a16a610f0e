/*
 * Stand-in for OneStore's response data unit (com.skplanet.dodo.pdu.Response of the OneStore IAP
 * SDK): a store answer as parsed from its JSON (field names are the JSON keys).
 */
package com.skplanet.dodo.pdu;

import java.util.List;

public class Response {
    /** The request's identifier. */
    public String identifier;
    public Result result;

    public static class Result {
        /** "0000" for success. */
        public String code;
        public String message;
        public String txid;
        public String receipt;
        public List<Product> product;

        @Override
        public String toString() {
            return "Result{code=" + code + ", message=" + message + ", txid=" + txid + ", receipt=" + receipt
                    + ", product=" + product + "}";
        }
    }

    public static class Product {
        public String id;
        public String name;
        public int price;

        @Override
        public String toString() {
            return "Product{id=" + id + ", name=" + name + ", price=" + price + "}";
        }
    }

    @Override
    public String toString() {
        return "Response{identifier=" + identifier + ", result=" + result + "}";
    }
}
