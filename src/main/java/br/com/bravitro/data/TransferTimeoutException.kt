/*
 * IOException thrown by TransferControl.check once the transfer deadline has passed.
 */
package br.com.bravitro.data

import java.io.IOException

class TransferTimeoutException : IOException("A transferência excedeu o tempo limite. Tente novamente.")
