/*
 * Empty Job subtype that DRRunner.execute casts its incoming job to.
 */
package com.velronia.syncrify.dr;

import com.velronia.archive.Job;

final class DRRunnerEvent extends Job {
}
