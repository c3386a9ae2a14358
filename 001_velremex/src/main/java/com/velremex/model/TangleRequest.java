package com.velremex.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Request body of the tangle endpoints. The no-arg constructor serves Jackson.
 */
public class TangleRequest<T> {

    @JsonProperty("input")
    private T input;

    public TangleRequest() {
    }

    public TangleRequest(T input) {
        this.input = input;
    }

    public T getInput() {
        return input;
    }

    public void setInput(T input) {
        this.input = input;
    }

}
