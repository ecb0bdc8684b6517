/*
 * Job keys: fo input path, pdf output path, FOP location.
 */
package com.jalnolix.stylevision.fopserver;

enum FoJobParam {
    pathFo,
    pathPdf,
    fopBase
}
