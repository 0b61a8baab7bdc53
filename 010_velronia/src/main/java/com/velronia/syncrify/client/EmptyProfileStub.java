package com.velronia.syncrify.client;

/**
 * Empty placeholder class.
 */
public class EmptyProfileStub {}
