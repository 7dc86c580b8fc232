/*
 * Stand-in for libusb-1.0 plus an STM32 in its DFU bootloader (DfuSe, ST AN3156),
 * for running Stdfu without hardware. Implements only the functions LibUsb binds:
 * one device 0483:DF11, one configuration of one interface, 128 KB of flash at
 * 0x08000000 in 2 KB pages. Prints one "stub-dfu: ..." line per operation.
 */
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <sys/types.h>

#define BASE 0x08000000u
#define SIZE 0x20000u
#define PAGE 2048u
#define SAY(...) (printf("stub-dfu: " __VA_ARGS__), fflush(stdout))

enum { IDLE = 2, DNSYNC, DNBUSY, DNIDLE, MSYNC, MANIFEST, ERROR = 10 };
enum { OK = 0, ERR_ADDRESS = 8, ERR_STALLEDPKT = 0x0F };

static uint8_t flash[SIZE], data[PAGE];
static int state = IDLE, status = OK, block, len;
static uint32_t ptr = BASE;
static int dev;
static void *list[] = { &dev, NULL };
static const uint8_t devDesc[18] = { 18, 1, 0, 2, 0, 0, 0, 64, 0x83, 0x04, 0x11, 0xDF, 0, 0x22, 1, 2, 3, 1 };
static const uint8_t cfgDesc[9] = { 9, 2, 27, 0, 1, 1, 0, 0xC0, 50 };
static const char *names[] = { "LIBUSB_SUCCESS", "LIBUSB_ERROR_IO", "LIBUSB_ERROR_INVALID_PARAM",
  "LIBUSB_ERROR_ACCESS", "LIBUSB_ERROR_NO_DEVICE", "LIBUSB_ERROR_NOT_FOUND", "LIBUSB_ERROR_BUSY",
  "LIBUSB_ERROR_TIMEOUT", "LIBUSB_ERROR_OVERFLOW", "LIBUSB_ERROR_PIPE", "LIBUSB_ERROR_INTERRUPTED",
  "LIBUSB_ERROR_NO_MEM", "LIBUSB_ERROR_NOT_SUPPORTED" };

const char *libusb_error_name(int code)
{
  return code <= 0 && code >= -12 ? names[-code] : code == -99 ? "LIBUSB_ERROR_OTHER" : "**UNKNOWN**";
}

int libusb_init(void **ctx) { return 0; }
ssize_t libusb_get_device_list(void *ctx, void ***l) { *l = list; return 1; }
void libusb_free_device_list(void **l, int unref) { }
int libusb_get_device_descriptor(void *d, uint8_t *desc) { memcpy(desc, devDesc, 18); return 0; }
int libusb_get_config_descriptor(void *d, uint8_t i, const uint8_t **c) { *c = cfgDesc; return 0; }
void libusb_free_config_descriptor(const uint8_t *c) { }
int libusb_open(void *d, void **h) { *h = &dev; return 0; }
void libusb_close(void *h) { }
int libusb_set_configuration(void *h, int c) { return 0; }
int libusb_claim_interface(void *h, int i) { return 0; }

/* 1 (and dfuERROR/errADDRESS) if [a, a + n) is not in the flash */
static int bad(uint32_t a, uint32_t n)
{
  if (a >= BASE && a - BASE + n <= SIZE)
    return 0;
  SAY("address error 0x%08X\n", a);
  state = ERROR;
  status = ERR_ADDRESS;
  return 1;
}

/* executes the stored DNLOAD block */
static void run(void)
{
  uint32_t a = data[1] | data[2] << 8 | data[3] << 16 | (uint32_t) data[4] << 24;

  state = DNBUSY;
  if (block >= 2)
  {
    a = ptr + (block - 2) * PAGE;
    if (!bad(a, len))
    {
      memcpy(flash + a - BASE, data, len);
      SAY("write %d bytes at 0x%08X\n", len, a);
    }
  }
  else if (block == 0 && len == 5 && data[0] == 0x21)
  {
    if (!bad(a, 1))
      SAY("address pointer 0x%08X\n", ptr = a);
  }
  else if (block == 0 && len == 5 && data[0] == 0x41)
  {
    if (!bad(a, 1))
    {
      a &= ~(PAGE - 1);
      memset(flash + a - BASE, 0xFF, PAGE);
      SAY("erase page 0x%08X\n", a);
    }
  }
  else if (block == 0 && len == 1 && (data[0] == 0x41 || data[0] == 0x92))
  {
    memset(flash, 0xFF, SIZE);
    SAY("%s\n", data[0] == 0x41 ? "mass erase" : "read unprotect");
  }
  else
  {
    SAY("unknown command 0x%02X in block %d\n", data[0], block);
    state = ERROR;
    status = ERR_STALLEDPKT;
  }
}

int libusb_control_transfer(void *h, uint8_t type, uint8_t request, uint16_t value, uint16_t index,
    uint8_t *buf, uint16_t length, unsigned timeout)
{
  switch (request)
  {
  case 1: /* DNLOAD */
    if ((state != IDLE && state != DNIDLE) || length > sizeof data)
      break;
    memcpy(data, buf, len = length);
    block = value;
    state = length ? DNSYNC : MSYNC;
    return length;
  case 3: /* GETSTATUS */
    if (state == DNSYNC)
      run();
    else if (state == DNBUSY)
      state = DNIDLE;
    else if (state == MSYNC)
    {
      state = MANIFEST;
      SAY("leave DFU\n");
    }
    memset(buf, 0, 6);
    buf[0] = status;
    buf[4] = state;
    return 6;
  case 4: /* CLRSTATUS */
  case 6: /* ABORT */
    state = IDLE;
    status = OK;
    return 0;
  case 5: /* GETSTATE */
    buf[0] = state;
    return 1;
  }
  SAY("stall, request %d in state %d\n", request, state);
  state = ERROR;
  status = ERR_STALLEDPKT;
  return -9; /* LIBUSB_ERROR_PIPE */
}
