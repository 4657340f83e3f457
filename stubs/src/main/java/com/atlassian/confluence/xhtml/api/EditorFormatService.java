// Stand-in for Confluence: conversion between storage and editor format.
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;

public interface EditorFormatService {
    String convertStorageToEdit(String storageFormat, ConversionContext conversionContext) throws XhtmlException;

    String convertEditToStorage(String editFormat) throws XhtmlException;
}
